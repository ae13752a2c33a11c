/*
 * Runs a native synthesizer engine inside a bound Android service and exposes its controls as
 * plain method calls. Creating the service starts a dedicated audio-priority thread whose handler
 * creates the engine, stores its handle and sets the ready flag; destroying the service queues the
 * teardown on that same thread and waits for the thread to end. Sound font loading is queued on
 * that thread too, and its outcome is posted back to the main thread, to a weakly held listener.
 * Most other calls go straight to native code from the caller's thread, guarded only by the ready
 * flag, and return a sentinel such as -1, 0 or null when the engine is not up. Recording runs on
 * its own thread, which pulls rendered bytes from the engine and writes them as a 16-bit stereo
 * WAV file.
 */
package net.raltenix.fluidsynth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

public class FluidSynthService extends Service {
    /**
     * Message codes for the player handler; each is handled on the player thread, so start, stop
     * and sound font loads run one at a time in the order they were queued.
     */
    private static final int MSG_START_SYNTH   = 1;
    private static final int MSG_STOP_SYNTH    = 2;
    private static final int MSG_LOAD_SOUNDFONT    = 3;
    private static final int MSG_ADD_SOUNDFONT    = 4;
    private static final int MSG_ADD_SOUNDFONTS    = 5;

	/**
	 * Zero until the engine is first created and left as it was after the engine is destroyed, so
	 * callers must check isInited rather than this value.
	 */
	private volatile long nativeHandle = 0; // set on the player thread, read by the callers' threads
    private final IBinder mBinder = new LocalBinder();
    /**
     * Becomes true only after the engine reports a non-zero sample rate, and is cleared before the
     * engine is destroyed; every public call checks it before touching the handle.
     */
    private volatile boolean isInited = false;
	/**
	 * Sample rate read from the engine at start; the recorder writes it into the WAV header and
	 * derives the byte rate from it.
	 */
	private int mSampleRate = 0;
	private HandlerThread mPlayerThread = null;
	/**
	 * Handler on the player thread; it is created in onCreate, so the load and add methods rely on
	 * onCreate having run first.
	 */
	private Handler mPlayerHandler = null;
	/**
	 * Main-thread handler used to deliver load results to the listener.
	 */
	private Handler mMainHandler;
    /**
     * Held weakly, so the service does not keep the listener alive; once the listener is
     * collected, results are dropped silently.
     */
    private WeakReference<OnLoadSoundFontListener> mOnLoadSoundFontListenerRef = null;
    /**
     * Current recording thread, or null; volatile because it is written by callers and by the
     * player thread during stop.
     */
    private volatile Recorder mRecorder = null;

    static {
    	// Both libraries load when the class is first used and the native methods below resolve
    	// against them; System.loadLibrary throws if either cannot be found.
    	System.loadLibrary("fluidsynth");
        System.loadLibrary("midisynth");
    }

    /**
     * Receives the outcome of loadSoundFont, addSoundFont and addSoundFonts, always on the main
     * thread; onError also covers calls made before the engine is ready or with an empty name or a
     * null list.
     */
    public interface OnLoadSoundFontListener {
        void onLoaded();
        void onError();
    }

    /**
     * Binder for clients in the same process: getService hands back the service instance itself,
     * so clients call its methods directly rather than through messages.
     */
    public class LocalBinder extends Binder {
    	public FluidSynthService getService() {
            return FluidSynthService.this;
        }
    }
    
    @Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

    /**
     * Passing null clears the listener; any result already posted but not yet run then finds no
     * listener and is dropped.
     */
    public void setOnLoadSoundFontListener(OnLoadSoundFontListener listener) {
    	if (listener == null) {
    		mOnLoadSoundFontListenerRef = null;
		} else {
			mOnLoadSoundFontListenerRef = new WeakReference<OnLoadSoundFontListener>(listener);
		}
    }

    /**
     * Ignored when the engine is not ready, a recording is already running, or no file is given.
     * The recorder thread starts first and then the engine is told to start recording; the thread
     * pulls rendered bytes with fillRecordingBuffer about every 50 ms until stopRecording.
     */
    public void startRecording(File recordFile) {
		if (!isInited || isRecording() || recordFile == null) {
    		return;
    	}
    	mRecorder = new Recorder(recordFile);
    	mRecorder.start();
    	nativeStartRecording(nativeHandle);
	}

    /**
     * Tells the engine to stop, then flags the recorder to leave its loop and waits for it; the
     * thread reads once more after the flag, closes the file and patches the two size fields, so
     * when this returns the thread has finished with the file.
     */
    public void stopRecording() {
    	if (!isInited || !isRecording()) {
    		return;
    	}
    	nativeStopRecording(nativeHandle);
    	mRecorder.stopRecording();
    	try {
			// Joining blocks the caller until the final read and header update are done; this also
			// runs on the player thread when the engine stops.
			mRecorder.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	mRecorder = null;
    }

    /**
     * A recorder whose thread has ended, for example after failing to open the file, counts as not
     * recording, so a new recording can start even though mRecorder is still set.
     */
    public boolean isRecording() {
    	return mRecorder != null && mRecorder.isAlive();
    }

	/**
	 * Returns 0 rather than calling native code when the engine is not ready.
	 */
	public int getSoundFontCount() {
		return isInited ? nativeGetSoundFontCount(nativeHandle) : 0;
	}

	public SoundFont getSoundFont(int num) {
		return isInited ? nativeGetSoundFont(nativeHandle, num) : null;
	}

	public SoundFont getSoundFontById(int id) {
		return isInited ? nativeGetSoundFontById(nativeHandle, id) : null;
	}

	/**
	 * Only queues the request; the file is loaded on the player thread and the listener learns the
	 * result later.
	 */
	public void loadSoundFont(String filename) {
        Message msg = mPlayerHandler.obtainMessage(MSG_LOAD_SOUNDFONT, filename);
		mPlayerHandler.sendMessage(msg);
	}

    /**
     * Queued like loadSoundFont but handled by nativeAddSoundFont, whose positive result counts as
     * success.
     */
    public void addSoundFont(String filename) {
        Message msg = mPlayerHandler.obtainMessage(MSG_ADD_SOUNDFONT, filename);
        mPlayerHandler.sendMessage(msg);
    }

    /**
     * The whole array travels in one message and one native call, so the listener gets a single
     * onLoaded or onError for the batch.
     */
    public void addSoundFonts(String[] filenames) {
        Message msg = mPlayerHandler.obtainMessage(MSG_ADD_SOUNDFONTS, filenames);
        mPlayerHandler.sendMessage(msg);
    }

	/**
	 * Calls native code directly on the caller's thread, not through the player queue.
	 */
	public void unloadSoundFont(int num) {
		if (isInited) {
			nativeUnloadSoundFont(nativeHandle, num);
		}
	}

    public void unloadAllSoundFonts() {
        if (isInited) {
            nativeUnloadAllSoundFonts(nativeHandle);
        }
    }

    /**
     * Logs the raw bytes in hex; for bytes 0xF0 and 0x7E it logs "Received: 0xF0, 0x7E, " with a
     * trailing separator. %02X prints a negative byte as its unsigned value, so 0xF0 stays F0.
     */
    private void logMidiMessage(byte[] buffer, int offset, int count) {
		StringBuilder sb = new StringBuilder();
		sb.append("Received: ");
		for (int i = 0; i < count; i++) {
			byte b = buffer[offset + i];
			sb.append(String.format("0x%02X, ", b));
		}
		Log.i("SynthEngine", sb.toString());
	}
	
	/**
	 * Accepts only 2- or 3-byte messages, checked before the ready flag, so a wrong count throws
	 * even when the engine is down. Channel voice messages go to the engine; any other status byte
	 * is only logged.
	 */
	public void send(byte[] msg, int offset, int count) {
		if (count > 3 || count < 2) {
			throw new IllegalArgumentException("count must be 2 or 3!");
		}
		if (!isInited) {
			return;
		}
		// Splits the status byte: for 0x93 the event is 0x90 and the channel is 3. The constants
		// are cast to byte because Java bytes are signed, so 0x90 must be compared as the byte
		// value rather than the int 144.
		byte event = (byte) (msg[offset] & (byte) 0xF0);
		byte channel = (byte) (msg[offset] & (byte) 0x0F);
		// NOTE_OFF, NOTE_ON, CONTROL_CHANGE, PROGRAM_CHANGE, CHANNEL_TOUCH, PITCH_BEND
		if ((event == (byte) 0x80)
				|| (event == (byte) 0x90)
				|| (event == (byte) 0xB0)
				|| (event == (byte) 0xC0)
				|| (event == (byte) 0xD0)
				|| (event == (byte) 0xE0)) {
			// Two-byte messages such as program change and channel touch get 0 as the second data
			// value.
			sendChannelEvent(nativeHandle, event, channel, msg[offset + 1], (count == 3) ? (int)msg[offset + 2] : 0);
		} else {
			logMidiMessage(msg, offset, count);
		}
	}

	/**
	 * Null when the engine is not ready, so callers must handle it.
	 */
	public Preset[] getPresets() {
		if (!isInited) {
			return null;
		}
		return nativeGetPresets(nativeHandle);
	}

	public Preset getChannelPreset(int chan) {
		if (!isInited) {
			return null;
		}
		return nativeGetChannelPreset(nativeHandle, chan);
	}

	public void assignPreset(int bank, int prog, int chan) {
		if (!isInited) {
			return;
		}
		nativeAssignPreset(nativeHandle, bank, prog, chan);
	}

	/**
	 * Chooses the preset for a channel by sound font id, bank and preset number, unlike
	 * assignPreset, which takes no sound font id.
	 */
	public void programSelect(final int chan, final int sfontId, final int bankNum, final int presetNum) {
		if (!isInited) {
			return;
		}
		nativeProgramSelect(nativeHandle, chan, sfontId, bankNum, presetNum);
	}

	/**
	 * The chorus and reverb getters return -1 when the engine is not ready, which callers must
	 * tell apart from real values.
	 */
	public int getChorusNr() {
		return isInited ? nativeGetChorusNr(nativeHandle) : -1;
	}

	public double getChorusLevel() {
		return isInited ? nativeGetChorusLevel(nativeHandle) : -1;
	}

	public double getChorusSpeed() {
		return isInited ? nativeGetChorusSpeed(nativeHandle) : -1;
	}

	public double getChorusDepth() {
		return isInited ? nativeGetChorusDepth(nativeHandle) : -1;
	}

	public int getChorusType() {
		return isInited ? nativeGetChorusType(nativeHandle) : -1;
	}

	/**
	 * The on value is passed through as an int; no range is checked here.
	 */
	public void setChorusOn(int on) {
		if (!isInited) {
			return;
		}
		nativeSetChorusOn(nativeHandle, on);
	}

	public void setChorus(int nr, double level, double speed, double depth_ms, int type) {
		if (!isInited) {
			return;
		}
		nativeSetChorus(nativeHandle, nr, level, speed, depth_ms, type);
	}

	public double getReverbRoomSize() {
		return isInited ? nativeGetReverbRoomSize(nativeHandle) : -1;
	}

	public void setReverbRoomSize(double val) {
		if (!isInited) {
			return;
		}
		nativeSetReverbRoomSize(nativeHandle, val);
	}

	public double getReverbDamping() {
		return isInited ? nativeGetReverbDamping(nativeHandle) : -1;
	}

	public void setReverbDamping(double val) {
		if (!isInited) {
			return;
		}
		nativeSetReverbDamping(nativeHandle, val);
	}

	public double getReverbWidth() {
		return isInited ? nativeGetReverbWidth(nativeHandle) : -1;
	}

	public void setReverbWidth(double val) {
		if (!isInited) {
			return;
		}
		nativeSetReverbWidth(nativeHandle, val);
	}

	public double getReverbLevel() {
		return isInited ? nativeGetReverbLevel(nativeHandle) : -1;
	}

	public void setReverbLevel(double val) {
		if (!isInited) {
			return;
		}
		nativeSetReverbLevel(nativeHandle, val);
	}

	public void setReverbOn(int on) {
		if (!isInited) {
			return;
		}
		nativeSetReverbOn(nativeHandle, on);
	}

	/**
	 * Sets all four reverb values in one native call; like the other setters, it is silently
	 * skipped when the engine is not ready.
	 */
	public void setReverb(double roomsize, double damping, double width, double level) {
		if (!isInited) {
			return;
		}
		nativeSetReverb(nativeHandle, roomsize, damping, width, level);
	}

	public int getPortamentoMode(int chan) {
		return isInited ? nativeGetPortamentoMode(nativeHandle, chan) : -1;
	}

	public void setPortamentoMode(int chan, int mode) {
		if (!isInited) {
			return;
		}
		nativeSetPortamentoMode(nativeHandle, chan, mode);
	}

	/**
	 * Returns 0.0f, not -1, when the engine is not ready.
	 */
	public float getGain() {
		return isInited ? nativeGetGain(nativeHandle) : 0.0f;
	}

	public void setGain(float val) {
		if (!isInited) {
			return;
		}
		nativeSetGain(nativeHandle, val);
	}

	/**
	 * Settings are looked up by name in native code; when the engine is down the string getter
	 * gives null, the int getter -1 and the number getter -1.0.
	 */
	public String settingsGetStr(String name) {
		return isInited ? nativeSettingsGetStr(nativeHandle, name) : null;
	}

	public int settingsGetInt(String name) {
		return isInited ? nativeSettingsGetInt(nativeHandle, name) : -1;
	}

	public void settingsSetInt(String name, int val) {
		if (!isInited) {
			return;
		}
		nativeSettingsSetInt(nativeHandle, name, val);
	}

	public double settingsGetNum(String name) {
		return isInited ? nativeSettingsGetNum(nativeHandle, name) : -1.0;
	}

	public void settingsSetNum(String name, double val) {
		if (!isInited) {
			return;
		}
		nativeSettingsSetNum(nativeHandle, name, val);
	}

	/**
	 * Reads a controller value for a channel; -1 when the engine is not ready.
	 */
	public int getCc(int channel, int ctrl) {
		return isInited ? nativeGetCc(nativeHandle, channel, ctrl) : -1;
	}

	public void cc(int channel, int ctrl, int val) {
		if (!isInited) {
			return;
		}
		nativeCc(nativeHandle, channel, ctrl, val);
	}

	/**
	 * Runs on the caller's thread and passes all three paths to native code as given.
	 */
	public void render(String inFile, String outFile, String soundFontFile) {
		if (!isInited) {
			return;
		}
		nativeRender(nativeHandle, inFile, outFile, soundFontFile);
	}

    /**
     * Runs on the player thread, so each message it handles runs after the previous one finishes,
     * never alongside another start, stop or load.
     */
    private class PlayerHandler extends Handler {
		PlayerHandler(Looper looper) {
            super(looper);
        }
 
        @Override
        public void handleMessage(Message msg) {
            // Unknown codes are ignored.
            switch (msg.what) {
                case MSG_START_SYNTH:
			Log.d("FluidSynthService", "MSG_START_SYNTH");
                    startSynth();
                    break;
                case MSG_STOP_SYNTH:
			Log.d("FluidSynthService", "MSG_STOP_SYNTH");
                    stopSynth();
                    break;
                case MSG_LOAD_SOUNDFONT:
                    load((String) msg.obj);
                    break;
                case MSG_ADD_SOUNDFONT:
                    add((String) msg.obj);
                    break;
                case MSG_ADD_SOUNDFONTS:
                    addSoundFonts((String[]) msg.obj);
                    break;
            }
        }
        
        /**
         * Stops any running engine first, so a repeated start does not leave an old engine
         * running. The ready flag is set only when the new engine reports a non-zero sample rate;
         * otherwise it stays false and public calls skip the handle.
         */
        private void startSynth() {
        	stopSynth();
        	nativeHandle = initPlayback();
			mSampleRate = nativeGetSampleRate(nativeHandle);
			if (mSampleRate != 0) {
				isInited = true;
			}
        }
        
        /**
         * Does nothing when not ready. Recording is stopped first, while the flag still lets
         * stopRecording run and before the handle is freed, because the recorder thread reads from
         * that handle.
         */
        private void stopSynth() {
        	if (isInited) {
        		stopRecording();
				isInited = false; // before the handle is freed: no caller starts with it
        		destroyPlayback(nativeHandle);
        	}
        }

        /**
         * Reports onError without calling native code when the engine is not ready or the name is
         * null or empty; otherwise a positive result from nativeLoadSoundFont means onLoaded and
         * anything else onError. Each result is posted to the main thread.
         */
        private void load(String filename) {
        	if (!isInited || TextUtils.isEmpty(filename)) {
                mMainHandler.post(new Runnable() {
		    	    @Override
				    public void run() {
		        		// The listener reference is read when the runnable runs on the main
		        		// thread, not when it is posted, so a listener set in between gets the
		        		// result.
		        		if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener l = mOnLoadSoundFontListenerRef.get();
                            if (l != null) {
			                    l.onError();
                            }
                        }
		        	}
			    });
        		return;
        	}
            if (nativeLoadSoundFont(nativeHandle, filename) > 0) {
                mMainHandler.post(new Runnable() {
				    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener l = mOnLoadSoundFontListenerRef.get();
                            if (l != null) {
                                l.onLoaded();
                            }
                        }
                    }
                });
			} else {
                mMainHandler.post(new Runnable() {
				    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener l = mOnLoadSoundFontListenerRef.get();
                            if (l != null) {
                                l.onError();
                            }
                        }
                    }
		    	});
			}
        }

        /**
         * Same checks and reporting as load, but through nativeAddSoundFont.
         */
        private void add(String filename) {
            if (!isInited || TextUtils.isEmpty(filename)) {
                mMainHandler.post(new Runnable() {
				    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener l = mOnLoadSoundFontListenerRef.get();
                            if (l != null) {
                                l.onError();
                            }
                        }
                    }
                });
                return;
            }
            if (nativeAddSoundFont(nativeHandle, filename) > 0) {
                mMainHandler.post(new Runnable() {
		    	    @Override
				    public void run() {
		        		if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener l = mOnLoadSoundFontListenerRef.get();
                            if (l != null) {
				        	    l.onLoaded();
                            }
                        }
		        	}
			    });
	        } else {
                mMainHandler.post(new Runnable() {
				    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener l = mOnLoadSoundFontListenerRef.get();
                            if (l != null) {
                                l.onError();
                            }
                        }
                    }
                });
	        }
        }

        /**
         * Only a null array is rejected here; an empty array is passed to native code, whose
         * boolean result picks onLoaded or onError.
         */
        private void addSoundFonts(String[] filenames) {
            if (!isInited || filenames == null) {
                mMainHandler.post(new Runnable() {
				    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener l = mOnLoadSoundFontListenerRef.get();
                            if (l != null) {
                                l.onError();
                            }
                        }
                    }
                });
                return;
            }
            if (nativeAddSoundFonts(nativeHandle, filenames)) {
                mMainHandler.post(new Runnable() {
		    	    @Override
				    public void run() {
		        		if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener l = mOnLoadSoundFontListenerRef.get();
                            if (l != null) {
				        	    l.onLoaded();
                            }
                        }
		        	}
			    });
	        } else {
                mMainHandler.post(new Runnable() {
				    @Override
                    public void run() {
                        if (mOnLoadSoundFontListenerRef != null) {
                            OnLoadSoundFontListener l = mOnLoadSoundFontListenerRef.get();
                            if (l != null) {
                                l.onError();
                            }
                        }
                    }
                });
	        }
        }
    }

	/**
	 * Sets up the main-thread handler before the player thread starts, so the first load result
	 * can be posted. The start message is the first one queued, so loads sent after onCreate run
	 * after the engine start has been tried.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("FluidSynthService", "onCreate()");
		mMainHandler = new Handler(Looper.getMainLooper());
		mPlayerThread = new HandlerThread("PlayerThread", Process.THREAD_PRIORITY_AUDIO);
		mPlayerThread.start();
		mPlayerHandler = new PlayerHandler(mPlayerThread.getLooper());
		mPlayerHandler.sendEmptyMessage(MSG_START_SYNTH);
	}

	/**
	 * The stop message is queued on the player thread and the looper is made to quit only after
	 * it, so the engine and any recording are shut down there before join returns.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("FluidSynthService", "onDestroy()");
		mPlayerHandler.sendEmptyMessage(MSG_STOP_SYNTH);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// quitSafely lets messages already queued, including the stop, run before the looper
			// ends.
			mPlayerThread.quitSafely();
        } else {
			// quit() drops the pending messages: it runs after the stop message
			mPlayerHandler.post(new Runnable() {
				@Override
				public void run() {
					mPlayerThread.quit();
				}
			});
        }
		try {
			// Blocks onDestroy until the player thread has stopped the engine and ended.
			mPlayerThread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * The public wrappers pass the handle from initPlayback only while isInited is set, and
	 * isInited is cleared before destroyPlayback frees it.
	 */
	private static native long initPlayback();
	private static native void destroyPlayback(long handle);
	private static native int nativeGetSampleRate(long handle);
	private static native int nativeLoadSoundFont(long handle, String filename);
    private static native int nativeAddSoundFont(long handle, String filename);
    private static native boolean nativeAddSoundFonts(long handle, String[] filenames);
    private static native void nativeUnloadSoundFont(long handle, int num);
    private static native void nativeUnloadAllSoundFonts(long handle);
    private static native void nativeStartRecording(long handle);
    private static native void nativeStopRecording(long handle);
    /**
     * Fills the given buffer from the engine; the recorder uses the returned int as the number of
     * bytes to write.
     */
    private static native int fillRecordingBuffer(long handle, ByteBuffer buffer);
	private static native void nativeProgramSelect(long handle, int chan, int sfontId, int bankNum, int presetNum);
	private static native void sendChannelEvent(long handle, int event, int channel, int data1, int data2);
	private static native int nativeGetSoundFontCount(long handle);
	private static native SoundFont nativeGetSoundFont(long handle, int num);
	private static native SoundFont nativeGetSoundFontById(long handle, int id);
	private static native Preset[] nativeGetPresets(long handle);
	private static native Preset nativeGetChannelPreset(long handle, int chan);
	private static native void nativeAssignPreset(long handle, int bank, int prog, int chan);
	private static native int nativeGetChorusNr(long handle);
	private static native double nativeGetChorusLevel(long handle);
	private static native double nativeGetChorusSpeed(long handle);
	private static native double nativeGetChorusDepth(long handle);
	private static native int nativeGetChorusType(long handle);
	private static native void nativeSetChorusOn(long handle, int on);
	private static native void nativeSetChorus(long handle, int nr, double level, double speed, double depth_ms, int type);
	private static native double nativeGetReverbRoomSize(long handle);
	private static native void nativeSetReverbRoomSize(long handle, double val);
	private static native double nativeGetReverbDamping(long handle);
	private static native void nativeSetReverbDamping(long handle, double val);
	private static native double nativeGetReverbWidth(long handle);
	private static native void nativeSetReverbWidth(long handle, double val);
	private static native double nativeGetReverbLevel(long handle);
	private static native void nativeSetReverbLevel(long handle, double val);
	private static native void nativeSetReverbOn(long handle, int on);
	private static native void nativeSetReverb(long handle, double roomsize, double damping, double width, double level);
	private static native int nativeGetPortamentoMode(long handle, int chan);
	private static native void nativeSetPortamentoMode(long handle, int chan, int mode);
	private static native float nativeGetGain(long handle);
	private static native void nativeSetGain(long handle, float val);
	private static native String nativeSettingsGetStr(long handle, String name);
	private static native int nativeSettingsGetInt(long handle, String name);
	private static native void nativeSettingsSetInt(long handle, String name, int val);
	private static native double nativeSettingsGetNum(long handle, String name);
	private static native void nativeSettingsSetNum(long handle, String name, double val);
	private static native int nativeGetCc(long handle, int channel, int ctrl);
	private static native void nativeCc(long handle, int channel, int ctrl, int val);
	private static native void nativeRender(long handle, String inFile, String outFile, String soundFontFile);

    /**
     * Writes a 44-byte WAV header with both size fields set to 0, appends engine audio until
     * stopped, then reopens the file to fill in the sizes, since the total is known only at the
     * end.
     */
    private class Recorder extends Thread {
        /**
         * Samples are 16-bit and the header declares 2 channels, so each frame is 4 bytes.
         */
        private static final short BITS_PER_SAMPLE = 16;

        /**
         * Starts true so the loop runs as soon as the thread starts; stopRecording clears it from
         * another thread.
         */
        private final AtomicBoolean mRecording = new AtomicBoolean(true);
        private final File mRecordingFile;
        private final ByteBuffer mBuffer;
        /**
         * Chunk tags written as raw ASCII bytes; "WAVEfmt " joins the RIFF format tag and the
         * format chunk id, trailing space included.
         */
        private final byte[] RIFF = new byte[] { 'R', 'I', 'F', 'F' };
        private final byte[] WAVEfmt_ = new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' '};
        private final byte[] DATA = new byte[] { 'd', 'a', 't', 'a' };

        Recorder(File recordingFile) {
            mRecordingFile = recordingFile;
            // 48000 * 2 * 2 = 192000 bytes, one second of 16-bit stereo at 48000 Hz. The buffer is
            // little-endian and its backing array is written to the file as is.
            mBuffer = ByteBuffer.allocate(48000 * 2 * 2);
		    mBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        @Override
        public void run() {
        	DataOutputStream dataStream = null;
        	try {
        		dataStream  = new DataOutputStream(
        				new BufferedOutputStream(
        						new FileOutputStream(mRecordingFile)));
        		// dataSize - total size of recorded data in bytes
        		// byteRate - (sampleFreq * bytes per sample * channels)
                int dataSize = 0;
                // For 44100 Hz this is 44100 * 2 * 2 = 176400 bytes per second.
                int byteRate = mSampleRate * (BITS_PER_SAMPLE / 8) * 2; // 2 - for 2 channels
	            // write RIFF chunk:
                // field | size in bytes | position
                // chunkId       4         0
                // chunkSize     4         4
                // format        4         8  
	            dataStream.write(RIFF, 0, 4);
	            // Placeholder for the RIFF chunk size, patched at byte offset 4 once recording
	            // ends.
	            dataStream.writeInt(0);
	            dataStream.write(WAVEfmt_, 0, 8);
	            // write format chunk:
                // field | size in bytes | position
                // subchunkID      4          0
                // subchunkSize    4          4
                // audioFormat     2          8
                // numChannels     2          10
                // sampleRate      4          12
                // byteRate        4          16
                // blockAlign      2          20
                // bitsPerSample   2          22
	            dataStream.writeInt(Integer.reverseBytes(16));
	            // DataOutputStream writes big-endian, so each field is byte-reversed into WAV's
	            // little-endian order, as the fmt chunk size 16 was. Format 1 is PCM, followed by
	            // 2 channels.
	            dataStream.writeShort(Short.reverseBytes((short) 1));
	            dataStream.writeShort(Short.reverseBytes((short) 2));
	            dataStream.writeInt(Integer.reverseBytes(mSampleRate));
	            dataStream.writeInt(Integer.reverseBytes(byteRate));
	            // Block align: 2 channels * 2 bytes = 4 bytes per frame.
	            dataStream.writeShort(Short.reverseBytes((short) (2 * (BITS_PER_SAMPLE / 8))));
	            dataStream.writeShort(Short.reverseBytes(BITS_PER_SAMPLE));
	            dataStream  .write(DATA, 0, 4);
	            // Placeholder for the data size at byte offset 40, patched after recording.
	            dataStream.writeInt(0);
                // Polls about every 50 ms; an interrupt only cuts one sleep short, and the loop
                // goes on until the flag is cleared.
                while (mRecording.get()) {
                    // The same buffer is reused, with its position set back to 0 before each fill.
                    mBuffer.rewind();
                    int read = fillRecordingBuffer(nativeHandle, mBuffer);
                    // dataSize counts every audio byte written after the header, for the two size
                    // fields.
                    dataSize += read;
                	dataStream.write(mBuffer.array(), mBuffer.arrayOffset(), read);
                    try {
		        		Thread.sleep(50);
	        		} catch (InterruptedException e) {
		        		e.printStackTrace();
	        		}
                }
                // what was rendered between the last read and the stop
                mBuffer.rewind();
                int read = fillRecordingBuffer(nativeHandle, mBuffer);
                dataSize += read;
                dataStream.write(mBuffer.array(), mBuffer.arrayOffset(), read);
                try {
                    // The stream is closed before the header is patched so its buffered bytes
                    // reach the file before the random-access writes.
                    dataStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Cleared so the finally block does not close the stream a second time.
                dataStream = null;
                // update data size in RIFF and DATA chunks
				try {
					// Reopens the finished file in read-write mode to overwrite only the two size
					// fields; the audio data stays as written.
					RandomAccessFile wavFile = new RandomAccessFile(mRecordingFile, "rw");
					// populate RIFF data size
					// 36 - size of header (44 bytes) minus 8 bytes of
					// (RIFF + riffSize)
					wavFile.seek(4);
                    // For 192000 bytes of audio the RIFF size is 192036, the file length 192044
                    // minus 8.
                    wavFile.writeInt(Integer.reverseBytes(dataSize + 36));
                    // populate data size
					// 44 - size of header in bytes
					wavFile.seek(44 - 4);
                    // The data chunk size is the audio byte count alone, written at offset 40.
                    wavFile.writeInt(Integer.reverseBytes(dataSize));
		    		wavFile.close();
				} catch (IOException e) {
		    		e.printStackTrace();
				}
        	} catch (IOException e) {
        		// An IOException while opening or writing ends the thread without the size fields
        		// being patched, and isRecording then turns false.
        		e.printStackTrace();
        	} finally {
        		try {
					if (dataStream != null) {
						dataStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }

        /**
         * Only clears the flag; the thread does one more read and finishes the file on its own, so
         * callers join it to wait.
         */
        void stopRecording() {
            mRecording.set(false);
        }
    }
}
