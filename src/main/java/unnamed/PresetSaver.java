/*
 * Tells a tap from a long hold on a keypad key, to recall or store byte presets kept as twelve
 * slots in record 1 of a record store. press records the key, value and time and wakes the
 * background thread that the constructor starts. A release within 500 ms sends the slot's stored
 * byte to the listener. If the key is still down after 1000 ms, the thread writes the pressed
 * value into the key's slot, persists it and enters the hold state, which lasts until 2000 ms
 * after the press. open must run before any press, because it loads the slots.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PresetSaver extends Thread {

	public byte[] presets;
	public RecordStore store;
	/**
	 * The three state codes: state moves from idle to pending on press, then back to idle on a
	 * quick release, or on to hold after a save.
	 */
	public int idleState = 0;
	public int pendingState = 1;
	public int holdState = 2;
	public int state = this.idleState;
	public int key;
	public long lastTime;
	public byte pressValue;
	public IntListener listener;

	public PresetSaver() {
		super();
		this.start();
	}

	public final void open(IntListener listener, String storeName) {
		this.listener = listener;

		try {
			this.store = RecordStore.openRecordStore(storeName, true);
			// A new store gets one record of twelve -1 bytes, one per slot, so record 1 exists
			// before it is read.
			if (this.store.getNumRecords() == 0) {
				this.presets = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
				this.store.addRecord(this.presets, 0, this.presets.length);
			}
			this.presets = this.store.getRecord(1);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	private void save() {
		int index = keyToIndex(this.key);
		this.presets[index] = this.pressValue;

		try {
			this.store.setRecord(1, this.presets, 0, this.presets.length);
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

	}

	// Maps keypad codes for 0-9, '*' and '#' to preset slots 0-11
	private static int keyToIndex(int keyCode) {
		// For example, '*' (42) gives 42 - 32 = 10 and '#' (35) gives 35 - 24 = 11; any other code
		// stays -1.
		int index = -1;
		if (keyCode >= 49 && keyCode <= 57) {
			index = keyCode - 48;
		} else if (keyCode == 48) {
			index = keyCode - 48;
		} else if (keyCode == 42) {
			index = keyCode - 32;
		} else if (keyCode == 35) {
			index = keyCode - 24;
		}

		return index;
	}

	public final boolean matches(int value) {
		return this.pressValue == value && this.state == this.holdState;
	}

	public final int findPreset(byte value) {
		for (int i = 0; i < this.presets.length; ++i) {
			if (value == this.presets[i]) {
				DebugLog.logText("found preset at " + i);
				return i;
			}
		}

		return -1;
	}

	public final void press(int keyCode, byte data) {
		if (this.state == this.idleState) {
			this.key = keyCode;
			this.pressValue = data;
			this.lastTime = System.currentTimeMillis();
			this.state = this.pendingState;
			synchronized (this) {
				this.notify();
			}
		}
	}

	public final void release(int keyCode) {
		// A release between 500 and 1000 ms just returns to idle, and after a save the state is
		// hold, so a late release recalls nothing.
		if (this.key == keyCode && this.state == this.pendingState) {
			this.state = this.idleState;
			if (System.currentTimeMillis() - this.lastTime < 500L) {
				int index = keyToIndex(keyCode);
				this.listener.onValue(this.presets[index]);
			}
		}
	}

	public final void run() {
		while (true) {
			if (this.state == this.idleState) {
				try {
					synchronized (this) {
						if (this.state == this.idleState) {
							this.wait();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (this.state == this.pendingState) {
				if (System.currentTimeMillis() - this.lastTime > 1000L) {
					this.save();
					this.state = this.holdState;
				}

				try {
					sleep(50L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (this.state == this.holdState) {
				if (System.currentTimeMillis() - this.lastTime > 2000L) {
					this.state = this.idleState;
				}

				try {
					sleep(50L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
