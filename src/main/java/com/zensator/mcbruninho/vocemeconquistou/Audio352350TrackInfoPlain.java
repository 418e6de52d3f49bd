/*
 * Fills Audio352350's info fields from the item alone. After removing dialog 3 and calling
 * clearTrackInfoTask and clearTrackInfoItem, it copies title and id from the item, blanks artist,
 * album, year and source, sets infoLoaded and shows dialog 2.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352350TrackInfoPlain implements Runnable
{
    final Audio352350 audio;
    final AudioItem item; 

    Audio352350TrackInfoPlain(Audio352350 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio352350.clearTrackInfoTask(audio);
        Audio352350.clearTrackInfoItem(audio);
        audio.title = item.title;
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.source = "";
        audio.id = item.id;
        Audio352350.resetTrackInfoScroll(audio);
        audio.infoLoaded = true;
        audio.showDialog(2);
    }
}
