package com.torsazo.speech;

/**
 * The options of a question-answer request that a recognition may carry (RecognizerParams.qaControl).
 */
public class QaControlParam {
}
