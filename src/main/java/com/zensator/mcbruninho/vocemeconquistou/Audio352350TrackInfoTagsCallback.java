/*
 * Writes a tag read for one AudioItem into Audio352350 and shows dialog 2 after removing dialog 3.
 * clearTrackInfoItem is called only once all fields are filled, the scroll is reset and infoLoaded
 * is set.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352350TrackInfoTagsCallback implements TrackInfoCallback
{
    final Audio352350 audio;
    final AudioItem item; 

    Audio352350TrackInfoTagsCallback(Audio352350 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        Audio352350.clearTrackInfoTask(audio);
        audio.title = item.title;
        // Artist, album and year come from the tags, or become empty strings when info is null;
        // title and id come from the item either way, and source is blank.
        if(info != null) 
        {
            audio.artist = info.artist;
            audio.album = info.album;
            audio.year = info.year;
        } else
        {
            audio.artist = "";
            audio.album = "";
            audio.year = "";
        }
        audio.source = "";
        audio.id = item.id;
        Audio352350.resetTrackInfoScroll(audio);
        audio.infoLoaded = true;
        Audio352350.clearTrackInfoItem(audio);
        audio.showDialog(2);
    }
}
