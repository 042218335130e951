package com.mivorio.dev137436.app248515;

import android.widget.Toast;

final class Radio23735$18 implements Runnable {
	final Radio23735 radio;
  
  	Radio23735$18(final Radio23735 paramRadio) {
		radio = paramRadio;
  	}
  
  	@Override
  	public final void run() {
	    // Closes dialog 3 before the error toast is shown.
	    radio.removeDialog(3);
	    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  	}
}
