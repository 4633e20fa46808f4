/*
 * Handles speech messages from the watch by routing each one by path. It configures the shared
 * speech engine for the message's request id and feeds audio chunks into one queue that the engine
 * reads. Recognition events go back to the watch through the transmit client. Every start call
 * hands the engine the same queue. Audio messages fill it, and the callback clears it on speech
 * end, result and error, so chunks from one session do not reach the next. Final results pass
 * through ContactResultProcessor and are gzip-compressed before sending.
 */
package companion.misc;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.torsazo.wear.voicesearch.SpeechParam;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.TransmitionClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Speech client, with watch;
 * receive voice, recognize voice, and send recognition result to watch;
 */
public class SpeechMsgReceiver implements MessageTargetReceiver {

    private static String TAG = SpeechMsgReceiver.class.getSimpleName();

    /**
     * Unbounded, so put in handleAudio never waits for capacity. It is the same object passed to
     * every engine start call.
     */
    private BlockingQueue<byte[]> audioQueue = new LinkedBlockingDeque<byte[]>();

    private TransmitionClient transmitClient = TransmitionClient.getInstance();

    /**
     * Each mode check calls equals on the literal, so a null mode matches none and ends in the
     * unsupported branch.
     */
    private static boolean isStartModeWithResult(String startMode) {
        return ("start_mode_with_result").equals(startMode);
    }

    private static boolean isStartModeWithResultContactOnly(String startMode) {
        return ("start_mode_with_result_contact_only").equals(startMode);
    }

    private static boolean isStartModeOnlyVoiceResult(String startMode) {
        return ("start_mode_only_voice_result").equals(startMode);
    }

    private static boolean isStartModeWithSemantic(String startMode) {
        return ("start_mode_with_semantic").equals(startMode);
    }

    private static boolean isStartModeWithVoiceInput(String startMode) {
        return ("start_mode_with_voice_input").equals(startMode);
    }

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        // Paths must match exactly; a message with any other path is ignored.
        MessageEvent messageEvent = messageContext.getMessageEvent();
        final String path = messageEvent.getPath();

        if (path.equals("/speech/audio")) {
            handleAudio(messageEvent);
        } else if (path.equals("/speech/stop_record")) {
            handleStopRecord(messageEvent);
        } else if (path.equals("/speech/cancel")) {
            handleCancel(messageEvent);
        } else if (path.equals("/speech/start_record")) {
            handleStartRecord(messageEvent);
        }
    }

    private void handleStartRecord(MessageEvent messageEvent) {
        // The payload is first decoded as text in the platform default charset. It is replaced by
        // the parsed startMode only if every configuration step succeeds. So when JSON parsing
        // fails, a payload that is just a mode name still selects a mode.
        String startMode = new String(messageEvent.getData());
        // The steps run in order and stop at the first exception. Settings applied before it stay
        // in effect for this request id, and the error is only logged, so a start below can still
        // run.
        try {
            SpeechEngine.getInstance().setLocation(messageEvent.getRequestId(),
                    LocationService2.getInstance().getLocation());
            SpeechEngine.getInstance().setRecognizerListener(messageEvent.getRequestId(),
                    speechCallback);
            SpeechParam speechParam = JSON.parseObject(startMode, SpeechParam.class);
            SpeechEngine.getInstance().setModel(messageEvent.getRequestId(), speechParam.model);
            SpeechEngine.getInstance().setWatchInfo(messageEvent.getRequestId(),
                    speechParam.watchDeviceId, speechParam.watchBuild,
                    speechParam.triggerType);
            SpeechEngine.getInstance().setAudioFormat(messageEvent.getRequestId(),
                    speechParam.encoded, speechParam.bandMode, speechParam.quality);
            SpeechEngine.getInstance().setFrameParams(messageEvent.getRequestId(),
                    speechParam.frameSize, speechParam.frameNumber);
            SpeechEngine.getInstance().setUserId(messageEvent.getRequestId(),
                    speechParam.userId);
            startMode = speechParam.startMode;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // At most one engine start runs per message, chosen by mode. The with-result and
        // contact-only starts get null for their extra arguments. An unknown mode is only logged.
        if (isStartModeOnlyVoiceResult(startMode)) {
            SpeechEngine.getInstance().startOnlyVoiceResult(messageEvent.getRequestId(),
                    audioQueue);
            if (LogManager2.isEnabled()) {
                Log.d(TAG, "start mode: " + startMode);
            }
        } else if (isStartModeWithResult(startMode)) {
            SpeechEngine.getInstance().startWithResult(messageEvent.getRequestId(),
                    null, null, audioQueue);
            if (LogManager2.isEnabled()) {
                Log.d(TAG, "start mode: " + startMode);
            }
        } else if (isStartModeWithResultContactOnly(startMode)) {
            SpeechEngine.getInstance().startContactOnly(messageEvent.getRequestId(),
                null, audioQueue);
            if (LogManager2.isEnabled()) {
                Log.d(TAG, "start mode: " + startMode);
            }
        } else if (isStartModeWithSemantic(startMode)) {
            SpeechEngine.getInstance().startSemantic(messageEvent.getRequestId(),
                    audioQueue);
            if (LogManager2.isEnabled()) {
                Log.d(TAG, "start mode: " + startMode);
            }
        } else if (isStartModeWithVoiceInput(startMode)) {
            SpeechEngine.getInstance().startVoiceInput(messageEvent.getRequestId(),
                    audioQueue);
            if (LogManager2.isEnabled()) {
                Log.d(TAG, "start mode: " + startMode);
            }
        } else {
            Log.i(TAG, "Unsupported start mode " + startMode);
        }
    }

    /**
     * Non-null chunks are appended in arrival order. If put throws, for example when interrupted,
     * the trace is printed and the chunk is lost.
     */
    private void handleAudio(MessageEvent msg) {
        try {
            byte[] audio = msg.getData();
            if (audio != null) {
                audioQueue.put(audio);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void handleStopRecord(MessageEvent messageEvent) {
        if (LogManager2.isEnabled()) {
            Log.d(TAG, "stopRecord()  path : " + messageEvent.getPath());
        }
        // Stop and cancel act only through the engine by request id. The queue is cleared only in
        // the callback's end, result and error handlers.
        SpeechEngine.getInstance().stopRecord(messageEvent.getRequestId());
    }

    private void handleCancel(MessageEvent messageEvent) {
        if (LogManager2.isEnabled()) {
            Log.d(TAG, "cancelRecognizer()  path : " + messageEvent.getPath());
        }
        SpeechEngine.getInstance().cancelRecognizer(messageEvent.getRequestId());
    }

    /**
     * One callback instance serves every request, registered per request id in handleStartRecord.
     * Volume, finish, timeout and ready events do nothing.
     */
    SpeechCallback speechCallback = new SpeechCallback() {

        @Override
        public void onVolumeChanged(double volume) {
        }

        @Override
        public void onStartRecord() {
            LogUtil.log(TAG, "onStartRecord()");
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onRemoteSilenceDetected() {
            LogUtil.log(TAG, "onRemoteSilenceDetected()");
            // Sends only the stop-record action path to the watch, with no payload.
            transmitClient.sendAction("/speech/on_stop_record");
        }

        @Override
        public void onSpeechEnd(String res) {
            LogUtil.log(TAG, "onSpeechEnd() result:" + res);
            // Cleared before the end message is sent, so leftover chunks of this utterance are not
            // read by the next session.
            audioQueue.clear();
            transmitClient.sendMessage("/speech/on_speech_end", res);
        }

        @Override
        public void onResult(String res) {
            LogUtil.log(TAG, "speech message receiver result: " + res);
            // Non-contact tasks come back unchanged from the processor. Either way, the text is
            // gzip-compressed before sending.
            String postProcessedResult = ContactResultProcessor.processContactResult(res);
            LogUtil.log(TAG, "speech message receiver post processed result: " + postProcessedResult);

            audioQueue.clear();
            transmitClient.sendMessage("/speech/on_result",
                    GzipUtils2.compress(postProcessedResult));
        }

        @Override
        public void onPartialResult(String fixedContent) {
            // Null or empty partial text is neither logged nor sent.
            if (!TextUtils.isEmpty(fixedContent)) {
                LogUtil.log(TAG, "onPartialResult() fixedContent: " + fixedContent);
                transmitClient.sendMessage("/speech/on_partial_result",
                        fixedContent);
            }
        }

        @Override
        public void onError(int error) {
            LogUtil.log(TAG, "onError() errorCode : " + error);
            audioQueue.clear();
            // The engine turns the numeric code into its message text, which is what the watch
            // receives.
            transmitClient.sendMessage("/speech/on_error",
                    SpeechEngine.getInstance().getErrorMessage(error));
        }

        @Override
        public void onTimeout() {
        }

        @Override
        public void onReady() {
        }

    };

}
