// Stand-in for the cloud speech synthesis client, whose obfuscated names the app calls; speaks through android.speech.tts.TextToSpeech.
package com.microsoft.b.a;

/** A voice: locale such as "en-US", voice name, gender and whether it is a service voice. */
public final class d_2 {

    /** Voice gender. */
    public enum a_2 {
        Female, Male
    }

    final String locale;
    final String voiceName;
    final a_2 gender;
    final boolean isServiceVoice;

    public d_2(String locale, String voiceName, a_2 gender, boolean isServiceVoice) {
        this.locale = locale;
        this.voiceName = voiceName;
        this.gender = gender;
        this.isServiceVoice = isServiceVoice;
    }
}
