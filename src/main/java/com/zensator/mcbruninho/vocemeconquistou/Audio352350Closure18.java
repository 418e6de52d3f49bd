package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352350Closure18 implements Runnable
{
    final Audio352350 audio;
    final AudioItem item; 

    Audio352350Closure18(Audio352350 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback path: the track is shown with only its title and id, and the other fields are
        // cleared to empty strings.
        audio.removeDialog(3);
        Audio352350.access$5300(audio);
        Audio352350.access$5500(audio);
        audio.title = item.title;
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.source = "";
        audio.id = item.id;
        Audio352350.access$5100(audio);
        audio.infoLoaded = true;
        audio.showDialog(2);
    }
}
