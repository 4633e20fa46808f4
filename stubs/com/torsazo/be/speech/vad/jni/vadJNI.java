package com.torsazo.be.speech.vad.jni;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the native DNN voice detector "torsazo_vad" (SWIG glue of DnnVoiceDetector and
 * VoiceEventInterface). It keeps the detectors and the Java event handlers (directors) in handle
 * tables, and instead of a network it measures the energy of each 16-bit little-endian PCM frame at
 * 16 kHz: a frame at or above the model folder's energy_threshold counts as voice. Voice lasting
 * the speech threshold gives OnSpeechDetected; after speech, a quiet run gives OnShortpauseDetected
 * once it lasts the folder's shortpause_threshold and OnSilenceDetected, which ends the detection,
 * once it lasts the silence threshold. Thresholds and positions are milliseconds since
 * StartProcessing. The base VoiceEventInterface_On* calls are the director fallback and do nothing.
 */
public class vadJNI {
  private static final AtomicLong nextHandle = new AtomicLong(1);
  private static final Map<Long, Detector> detectors = new ConcurrentHashMap<Long, Detector>();
  private static final Map<Long, VoiceEventInterface> directors = new ConcurrentHashMap<Long, VoiceEventInterface>();

  private static final class Detector {
    final int energyThreshold;
    final int shortpauseThreshold;
    int speechThreshold;
    int silenceThreshold;
    VoiceEventInterface handler;
    boolean processing;
    boolean inSpeech;
    boolean ended;
    boolean pauseReported;
    long samples;
    long voicedStart;
    long quietStart;

    Detector(Properties model) {
      energyThreshold = Integer.parseInt(model.getProperty("energy_threshold").trim());
      shortpauseThreshold = Integer.parseInt(model.getProperty("shortpause_threshold").trim());
    }

    synchronized void start() {
      processing = true;
      inSpeech = ended = pauseReported = false;
      samples = 0;
      voicedStart = quietStart = -1;
    }

    synchronized void process(byte[] data, int length) {
      int count = length / 2;
      long start = samples;
      samples += count;
      if (!processing || ended || count == 0) {
        return;
      }
      double sum = 0;
      for (int i = 0; i < count; i++) {
        int sample = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        sum += (double) sample * sample;
      }
      boolean voiced = Math.sqrt(sum / count) >= energyThreshold;
      if (!inSpeech) {
        if (!voiced) {
          voicedStart = -1;
        } else {
          if (voicedStart < 0) {
            voicedStart = start;
          }
          if (ms(samples - voicedStart) >= speechThreshold) {
            inSpeech = true;
            if (handler != null) {
              handler.OnSpeechDetected(ms(voicedStart));
            }
          }
        }
      } else if (voiced) {
        quietStart = -1;
        pauseReported = false;
      } else {
        if (quietStart < 0) {
          quietStart = start;
        }
        int quiet = ms(samples - quietStart);
        if (quiet >= silenceThreshold) {
          ended = true;
          if (handler != null) {
            handler.OnSilenceDetected(ms(quietStart));
          }
        } else if (!pauseReported && quiet >= shortpauseThreshold) {
          pauseReported = true;
          if (handler != null) {
            handler.OnShortpauseDetected(ms(quietStart));
          }
        }
      }
    }

    private static int ms(long samples) {
      return (int) (samples / 16);
    }
  }

  /**
   * Reads the model folder's vad.conf (energy_threshold, shortpause_threshold).
   */
  public static long new_DnnVoiceDetector(String modelDir) {
    Properties model = new Properties();
    try {
      InputStream in = new FileInputStream(new File(modelDir, "vad.conf"));
      try {
        model.load(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("no voice detector model in " + modelDir, e);
    }
    long handle = nextHandle.getAndIncrement();
    detectors.put(handle, new Detector(model));
    return handle;
  }

  public static void delete_DnnVoiceDetector(long handle) {
    detectors.remove(handle);
  }

  public static void DnnVoiceDetector_StartProcessing(long handle, DnnVoiceDetector self) {
    detector(handle).start();
  }

  public static void DnnVoiceDetector_EndProcessing(long handle, DnnVoiceDetector self) {
    Detector detector = detector(handle);
    synchronized (detector) {
      detector.processing = false;
    }
  }

  public static void DnnVoiceDetector_SetSilenceThreshold(long handle, DnnVoiceDetector self, int position) {
    Detector detector = detector(handle);
    synchronized (detector) {
      detector.silenceThreshold = position;
    }
  }

  public static void DnnVoiceDetector_SetSpeechThreshold(long handle, DnnVoiceDetector self, int position) {
    Detector detector = detector(handle);
    synchronized (detector) {
      detector.speechThreshold = position;
    }
  }

  public static void DnnVoiceDetector_ProcessSpeechFrameAsByte(long handle, DnnVoiceDetector self, byte[] voiceData, int length) {
    detector(handle).process(voiceData, length);
  }

  public static void DnnVoiceDetector_SetVoiceEventHandler(long handle, DnnVoiceDetector self, long eventHandle, VoiceEventInterface event) {
    Detector detector = detector(handle);
    synchronized (detector) {
      detector.handler = eventHandle == 0 ? null : directors.get(eventHandle);
    }
  }

  public static long new_VoiceEventInterface() {
    return nextHandle.getAndIncrement();
  }

  public static void delete_VoiceEventInterface(long handle) {
    directors.remove(handle);
  }

  /**
   * Ties the handle to the Java object whose On* methods the detector calls.
   */
  public static void VoiceEventInterface_director_connect(VoiceEventInterface self, long handle, boolean memOwn, boolean weakGlobal) {
    directors.put(handle, self);
  }

  /**
   * The table holds the Java object strongly either way, so ownership changes nothing here.
   */
  public static void VoiceEventInterface_change_ownership(VoiceEventInterface self, long handle, boolean takeOrRelease) {
  }

  public static void VoiceEventInterface_OnSilenceDetected(long handle, VoiceEventInterface self, int activePosition) {
  }

  public static void VoiceEventInterface_OnSpeechDetected(long handle, VoiceEventInterface self, int activePosition) {
  }

  public static void VoiceEventInterface_OnShortpauseDetected(long handle, VoiceEventInterface self, int pausePosition) {
  }

  private static Detector detector(long handle) {
    Detector detector = detectors.get(handle);
    if (detector == null) {
      throw new IllegalStateException("no voice detector " + handle);
    }
    return detector;
  }
}
