/*
 * Builds an online Recognizer for a requested RecognizerType, passing the same RecognizerParams to
 * the chosen constructor.
 */
package com.torsazo.speech.online.recognizer;

import android.util.Log;

import com.torsazo.speech.RecognizerParams;

import companion.misc.AsrRecognizer;
import companion.misc.OneboxRecognizer;
import companion.misc.Recognizer;
import companion.misc.SemanticRecognizer;
import companion.misc.VoiceInputRecognizer;

public class OnlineRecognizerFactory {
  private static final String LOG_TAG = "[SpeechSDK]" + OnlineRecognizerFactory.class.getSimpleName();
  /**
   * RECORDING_ONLY has no case in create, so it falls to the default branch.
   */
  public enum RecognizerType {
    ASR,
    VOICE_INPUT,
    SEMANTIC,
    ONEBOX,
    RECORDING_ONLY
  }

  /**
   * Returns null after logging an error for any type without a case. A null recognizerType throws
   * NullPointerException at the switch.
   */
  public static Recognizer create(final RecognizerType recognizerType,
                                  final RecognizerParams parameters) {
    Recognizer result = null;
    switch (recognizerType) {
      case ASR:
        result = new AsrRecognizer(parameters);
        break;
      case VOICE_INPUT:
        result = new VoiceInputRecognizer(parameters);
        break;
      case SEMANTIC:
        result = new SemanticRecognizer(parameters);
        break;
      case ONEBOX:
        result = new OneboxRecognizer(parameters);
        break;
      default:
        Log.e(LOG_TAG, "Unsupported recognizer type " + recognizerType + "is requested");
        break;
    }

    return result;
  }

}
