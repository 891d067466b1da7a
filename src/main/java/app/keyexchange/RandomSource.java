/*
 * Writes inputLength fresh SecureRandom bytes into inputBuffer from inputOffset onward, through a
 * temporary array; the buffer needs at least inputOffset+inputLength bytes.
 */
package app.keyexchange;

import java.security.SecureRandom;
import smartcard.api.Updater;

public final class RandomSource extends Updater {
	
	private SecureRandom random;
	
	public RandomSource() {
		random=new SecureRandom();
	}
	
	@Override
	public void update(byte[] inputBuffer, short inputOffset, short inputLength) {
		int start=inputOffset;
		byte[] buffer=new byte[inputLength];
		random.nextBytes(buffer);
		for(int i=0;i<inputLength;i++,start++)
			inputBuffer[start]=buffer[i];
	}

}
