package com.torsazo.be.streaming.speex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.xiph.speex.SpeexEncoder;

/**
 * Stands in for the native speex library "speex_jni" (SWIG glue of SpeexWrapper): a handle table of
 * javasound-speex encoders. Band 0 is speex mode 0 at 8 kHz (160 samples a frame, 38 bytes at
 * quality 8), band 1 mode 1 at 16 kHz (320 samples, 70 bytes). SpeexWrapper has no decode call, so
 * only the ENCODE mode is served.
 */
public class speexJNI {
  private static final AtomicLong nextHandle = new AtomicLong(1);
  private static final Map<Long, Codec> codecs = new ConcurrentHashMap<Long, Codec>();

  private static final class Codec {
    final SpeexEncoder encoder;
    final int outputFrameSize;

    Codec(int band, int quality) {
      encoder = create(band, quality);
      // Constant bit rate: every frame of a mode and quality has the size of a silent one.
      SpeexEncoder probe = create(band, quality);
      probe.processData(new short[probe.getFrameSize()], 0, probe.getFrameSize());
      outputFrameSize = probe.getProcessedDataByteSize();
    }

    private static SpeexEncoder create(int band, int quality) {
      SpeexEncoder encoder = new SpeexEncoder();
      if (!encoder.init(band, quality, band == 0 ? 8000 : 16000, 1)) {
        throw new IllegalArgumentException("speex cannot encode band " + band + " quality " + quality);
      }
      return encoder;
    }
  }

  public static long new_SpeexWrapper(int band, int quality, int mode) {
    if (band != 0 && band != 1) {
      throw new IllegalArgumentException("unknown speex band " + band);
    }
    if (mode != SpeexWrapperMode.ENCODE.swigValue()) {
      throw new IllegalArgumentException("only encoding is served, mode " + mode);
    }
    long handle = nextHandle.getAndIncrement();
    codecs.put(handle, new Codec(band, quality));
    return handle;
  }

  public static void delete_SpeexWrapper(long handle) {
    codecs.remove(handle);
  }

  /**
   * Encodes one frame of linSize samples (the input frame size) and returns the bytes written.
   */
  public static int SpeexWrapper_Encode(long handle, SpeexWrapper self, short[] lin, byte[] encoded, int linSize) {
    SpeexEncoder encoder = codec(handle).encoder;
    synchronized (encoder) {
      if (linSize != encoder.getFrameSize()) {
        throw new IllegalArgumentException("a frame is " + encoder.getFrameSize() + " samples, not " + linSize);
      }
      encoder.processData(lin, 0, linSize);
      return encoder.getProcessedData(encoded, 0);
    }
  }

  public static int SpeexWrapper_GetInputFrameSize(long handle, SpeexWrapper self) {
    return codec(handle).encoder.getFrameSize();
  }

  public static int SpeexWrapper_GetOutputFrameSize(long handle, SpeexWrapper self) {
    return codec(handle).outputFrameSize;
  }

  private static Codec codec(long handle) {
    Codec codec = codecs.get(handle);
    if (codec == null) {
      throw new IllegalStateException("no speex encoder " + handle);
    }
    return codec;
  }
}
