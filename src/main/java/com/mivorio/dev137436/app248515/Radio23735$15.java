package com.mivorio.dev137436.app248515;

final class Radio23735$15 implements RemoteTrackInfoTask.Listener {
	final Radio23735 radio;
	final AudioItem item;
  
  	Radio23735$15(final Radio23735 paramRadio, final AudioItem paramAudioItem) {
		radio = paramRadio;
    	item = paramAudioItem;
  	}
  
  	@Override
  	public final void onMetadataLoaded(final MetadataInfo info) {
	    // The item captured at construction is passed along with the loaded metadata.
	    Radio23735.access$2900(radio, item, info);
  	}
  
  	@Override
  	public final void onError(final String message, final int errorCode) {

		// Only these error codes keep the message for the user.
		switch(errorCode)
		{
		case -3:
		case -1:
			// Other codes leave trackInfoError unchanged.
			radio.trackInfoError = message;
			break;
		default:
			break;
		}
  	}
}
