// Stand-in for the cloud speech synthesis client, whose obfuscated names the app calls; speaks through android.speech.tts.TextToSpeech.
package com.microsoft.b.a;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Speech synthesizer. The constructor takes no Context, so the engine is created with the
 * application found through ActivityThread.currentApplication(). Text spoken before the engine
 * is ready is queued and spoken once it is. Success runs when an utterance is done, failure when
 * the engine fails to start, refuses the text or reports an error; either may be null.
 */
public final class b_2 {

    /** Whether the cloud service or the device voice is used; both go to the device engine here. */
    public enum a_2 {
        AlwaysService
    }

    /**
     * The key is kept but never read in this stub, unlike the service client, which uses it to get
     * an access token for the speech service.
     */
    private final String subscriptionKey;
    private final String locale;
    private a_2 strategy = a_2.AlwaysService;
    private d_2 voice;
    private d_2 localVoice;

    private TextToSpeech tts;
    private boolean ready;
    private int nextId;
    private final List<Object[]> pending = new ArrayList<Object[]>();
    private final Map<String, Runnable[]> callbacks = new HashMap<String, Runnable[]>();

    public b_2(String subscriptionKey, String locale) {
        this.subscriptionKey = subscriptionKey;
        this.locale = locale;
        start();
    }

    public void a(a_2 strategy) {
        this.strategy = strategy;
    }

    /** Sets the voice; its locale is applied to the engine (the local voice is the fallback). */
    public synchronized void a(d_2 voice, d_2 localVoice) {
        this.voice = voice;
        this.localVoice = localVoice;
        if (ready) {
            applyLanguage();
        }
    }

    /** Speaks the text, queued behind earlier text. */
    public void a(String text, Runnable success, Runnable failure) {
        boolean refused;
        synchronized (this) {
            if (tts == null) {
                start();
            }
            if (tts != null && !ready) {
                pending.add(new Object[]{text, success, failure});
                return;
            }
            refused = !speakNow(text, success, failure);
        }
        if (refused) {
            run(failure);
        }
    }

    /** Stops speaking and releases the engine; a later speak starts a new one. */
    public void a() {
        TextToSpeech old;
        synchronized (this) {
            old = tts;
            tts = null;
            ready = false;
            pending.clear();
            callbacks.clear();
        }
        if (old != null) {
            old.stop();
            old.shutdown();
        }
    }

    /** Creates the engine; leaves tts null when there is no application or init failed at once. */
    private synchronized void start() {
        Context app = currentApplication();
        if (app == null) {
            return;
        }
        Init init = new Init();
        tts = new TextToSpeech(app, init);
        init.engine = tts;
        if (init.earlyStatus != null) {
            // The engine answered inside its constructor; nothing is queued yet.
            if (init.earlyStatus == TextToSpeech.SUCCESS) {
                becomeReady();
            } else {
                tts.shutdown();
                tts = null;
            }
        }
    }

    private final class Init implements TextToSpeech.OnInitListener {
        TextToSpeech engine;
        Integer earlyStatus;

        @Override
        public void onInit(int status) {
            TextToSpeech e;
            synchronized (b_2.this) {
                e = engine;
                if (e == null) {
                    earlyStatus = status;
                    return;
                }
            }
            onEngineReady(e, status == TextToSpeech.SUCCESS);
        }
    }

    private void onEngineReady(TextToSpeech engine, boolean ok) {
        List<Object[]> queued;
        List<Runnable> failures = new ArrayList<Runnable>();
        synchronized (this) {
            if (engine != tts) {
                return; // closed meanwhile
            }
            queued = new ArrayList<Object[]>(pending);
            pending.clear();
            if (ok) {
                becomeReady();
                for (Object[] p : queued) {
                    if (!speakNow((String) p[0], (Runnable) p[1], (Runnable) p[2])) {
                        failures.add((Runnable) p[2]);
                    }
                }
            } else {
                tts = null; // the next speak tries a new engine
                for (Object[] p : queued) {
                    failures.add((Runnable) p[2]);
                }
            }
        }
        if (!ok) {
            engine.shutdown();
        }
        for (Runnable r : failures) {
            run(r);
        }
    }

    private void becomeReady() {
        ready = true;
        tts.setOnUtteranceProgressListener(new Listener());
        applyLanguage();
    }

    /** Hands the text to the engine; false when it refuses. Call with the lock held. */
    private boolean speakNow(String text, Runnable success, Runnable failure) {
        if (text == null || tts == null) {
            return false;
        }
        String id = "utterance-" + (nextId++);
        callbacks.put(id, new Runnable[]{success, failure});
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, params) == TextToSpeech.ERROR) {
            callbacks.remove(id);
            return false;
        }
        return true;
    }

    private void applyLanguage() {
        // Only the chosen voice's locale reaches the device engine; its name, gender and service
        // flag are ignored in this stub, unlike the service client, which names the voice in its
        // request.
        d_2 v = voice != null ? voice : localVoice;
        tts.setLanguage(toLocale(v != null ? v.locale : locale));
    }

    private void finish(String id, boolean ok) {
        Runnable[] cb;
        synchronized (this) {
            cb = callbacks.remove(id);
        }
        if (cb != null) {
            run(ok ? cb[0] : cb[1]);
        }
    }

    private final class Listener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            finish(utteranceId, true);
        }

        @Override
        public void onError(String utteranceId) {
            finish(utteranceId, false);
        }
    }

    private static void run(Runnable r) {
        if (r != null) {
            r.run();
        }
    }

    /** "en-US" or "en_US" to a Locale; null or empty gives the default locale. */
    private static Locale toLocale(String tag) {
        if (tag == null || tag.isEmpty()) {
            return Locale.getDefault();
        }
        String[] parts = tag.split("[-_]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception e) {
            return null;
        }
    }
}
