package com.mivorio.dev137436.app248515;

final class Radio23735$16 implements TrackInfoCallback {
	final Radio23735 radio;
	final AudioItem item;
  
  	Radio23735$16(final Radio23735 paramRadio, final AudioItem paramAudioItem) {
		radio = paramRadio;
    	item = paramAudioItem;
  	}
  
  	@Override
  	public final void onTrackInfo(final TrackDetails trackInfo) {  
		radio.removeDialog(3);
    
	    Radio23735.access$5000(radio);
    
	    radio.nowPlayingName = item.name;
	    // A null trackInfo clears artist, title and album, so no values from the previous track
	    // remain.
	    if (trackInfo != null) {
	        radio.nowPlayingArtist = trackInfo.artist;
	        radio.nowPlayingTitle = trackInfo.title;
	        radio.nowPlayingAlbum = trackInfo.album;
	    } else {
	    radio.nowPlayingArtist = "";
	    radio.nowPlayingTitle = "";
	    radio.nowPlayingAlbum = "";
	    }
    
	    radio.nowPlayingComment = "";
	    radio.nowPlayingDetails = item.details;
    
	    Radio23735.access$4800(radio);
	    // The flag is set before showDialog(2) is called.
	    radio.nowPlayingDialogShown = true;
    
	    Radio23735.access$5200(radio);
	    radio.showDialog(2);
  	}
}
