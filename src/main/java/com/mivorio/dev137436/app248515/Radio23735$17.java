package com.mivorio.dev137436.app248515;

final class Radio23735$17 implements Runnable {
	final Radio23735 radio;
	final AudioItem item;
  
  	Radio23735$17(final Radio23735 paramRadio, final AudioItem paramAudioItem) {
		radio = paramRadio;
    	item = paramAudioItem;
  	}

  	@Override
  	public final void run() {
    	// Same result as a null track info: empty artist, title and album. Here access$5200 runs
    	// before the fields are set.
    	radio.removeDialog(3);
    
		Radio23735.access$5000(radio);
		Radio23735.access$5200(radio);
    
		radio.nowPlayingName = item.name;
    	radio.nowPlayingArtist = "";
		radio.nowPlayingTitle = "";
		radio.nowPlayingAlbum = "";
    
    	radio.nowPlayingComment = "";
    	radio.nowPlayingDetails = item.details;
    
   		Radio23735.access$4800(radio);
		radio.nowPlayingDialogShown = true;
		radio.showDialog(2);
  	}
}
