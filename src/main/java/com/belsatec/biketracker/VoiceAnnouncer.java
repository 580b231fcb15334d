package com.belsatec.biketracker;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Speaks the service's phrases one after another through TextToSpeech. While the minimum priority
 * is 1 (near a turn), priority-0 phrases are dropped so summaries don't talk over guidance.
 */
public class VoiceAnnouncer {
    private final TextToSpeech speech;
    private final String tag;
    private int minPriority = 0;

    public VoiceAnnouncer(Context context, String tag) {
        this.tag = tag;
        speech = new TextToSpeech(context, null);
    }

    public void enqueue(String phrase, int priority) {
        if (priority >= minPriority)
            speech.speak(phrase, TextToSpeech.QUEUE_ADD, null, tag);
    }

    public void setMinPriority(int priority) {
        minPriority = priority;
    }

    public boolean isSpeaking() {
        return speech.isSpeaking();
    }

    public void shutdown() {
        speech.shutdown();
    }
}
