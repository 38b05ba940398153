/*
 * Carries out spoken commands against the running app. Each method that takes a Context casts it
 * to MainActivity, then acts on the fragment in R.id.container or on stored preferences, and
 * answers through speak and often a toast. Input it cannot use goes to reportVoiceError, which
 * speaks an error unless errors are muted and resets the voice input in every case. Screen changes
 * go through openScreen, which builds the fragment and selects the matching navigation item;
 * search and contact screens are committed as direct fragment transactions instead. Language words
 * are shaped into forms such as "Spanish(Mexico)" and checked against AppSettings' language names
 * before they are stored.
 */
package com.evvira.rnf.avatxt.utils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.activities.MainActivity;
import com.evvira.rnf.avatxt.fragments.AboutFragment;
import com.evvira.rnf.avatxt.fragments.BaseFragment;
import com.evvira.rnf.avatxt.fragments.ComposeFragment;
import com.evvira.rnf.avatxt.fragments.ContactFragment;
import com.evvira.rnf.avatxt.fragments.HomeFragment;
import com.evvira.rnf.avatxt.fragments.MessageDetailFragment;
import com.evvira.rnf.avatxt.fragments.PrivacyFragment;
import com.evvira.rnf.avatxt.fragments.SettingsFragment;
import com.evvira.rnf.avatxt.fragments.TranslatorFragment;
import com.evvira.rnf.avatxt.fragments.WordPadFragment;
import com.evvira.rnf.avatxt.models.Conversation;
import com.github.b.a.b_2;
import com.github.b.a.c_2;
import com.github.b.a.g;
import com.github.b.a.h;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public final class VoiceCommands
{
	/**
	 * Turns Ava on only when it is currently off. A missing AVA_ACTIVATE key reads as true, so on
	 * a fresh install this speaks nothing and leaves the state as it is.
	 */
	public static void enableAva(Context mContext)
	{
		boolean isActive = AppSettings.getInstance(mContext).getPreferences().getBoolean("com.evvira.rnf.avatxt.AVA_ACTIVATE", true);
		if (!isActive)
		{
			MainActivity activity = (MainActivity) mContext;
			speak(mContext, "Ava " + activity.getResources().getString(R.string.settings_on_talkback), null);
			activity.setAvaActive(true);
		}
	}

	/**
	 * Mirror of enableAva: it speaks and calls setAvaActive(false) only when the stored flag,
	 * defaulting to true, says Ava is active.
	 */
	public static void disableAva(Context mContext)
	{
		boolean isActive = AppSettings.getInstance(mContext).getPreferences().getBoolean("com.evvira.rnf.avatxt.AVA_ACTIVATE", true);
		if (isActive)
		{
			MainActivity activity = (MainActivity) mContext;
			speak(mContext, "Ava " + activity.getResources().getString(R.string.settings_off_talkback), null);
			activity.setAvaActive(false);
		}
	}

	public static void navigateTo(Context mContext,String voiceResult)
	{
		MainActivity activity = (MainActivity) mContext;
		// Everything after the first word names the screen. For example, "to contact us" opens
		// "contact us" and "to word pad" opens "word pad".
		final String[] cmds = voiceResult.split(" ", 2);
		// A single-word command has no screen name, so it is reported as an error. A longer
		// command whose first word is not "to" matches neither branch and does nothing.
		if (cmds.length > 1)
		{
			if (cmds[0] != null && cmds[0].equalsIgnoreCase("to"))
			{
				speak(mContext, activity.getResources().getString(R.string.navigate_talkback) + " " + cmds[1], null);
				openScreen(mContext,cmds[1]);
			}

		}
		else
		{
			reportVoiceError(mContext);
		}
	}

	/**
	 * Central spoken-output path used by every other method here. toastMsg is handed unchanged to
	 * speakText, and each caller in this file passes null.
	 */
	public static void speak(Context mContext,String text, String toastMsg)
	{
		MainActivity activity = (MainActivity) mContext;
		// Listening is stopped after prepareToSpeak and before the text is spoken.
		// speechRecognizer may be null, so it is checked first.
		activity.prepareToSpeak();
		if (activity.speechRecognizer != null)
		{
			activity.speechRecognizer.stopListening();
		}
		activity.speechOutput.speakText(text, toastMsg);
	}

	/**
	 * Joins three dictation alternatives, treating null or empty ones as "", and hands the text to
	 * whichever editable screen is showing. Screens not listed are reported as errors.
	 */
	public static void typeText(Context mContext,String voiceResult1, String voiceResult2, String voiceResult3)
	{
		MainActivity activity = (MainActivity) mContext;
		voiceResult1 = TextUtils.isEmpty(voiceResult1) ? "" : voiceResult1;
		voiceResult2 = TextUtils.isEmpty(voiceResult2) ? "" : voiceResult2;
		voiceResult3 = TextUtils.isEmpty(voiceResult3) ? "" : voiceResult3;
		// The text always ends in a space. For example, "hi", "there" and null give "hi there  ",
		// with empty slots still adding their separator.
		String value = voiceResult1 + " " + voiceResult2 + " " + voiceResult3 + " ";
		// Only the first whitespace character is replaced with a plain space; any later whitespace
		// is left as it is.
		value = value.replaceFirst("\\s", " ");

		Fragment frag = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		if (frag instanceof WordPadFragment)
		{
			((WordPadFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).insertText(value);
		}
		else if (frag instanceof MessageDetailFragment)
		{
			((MessageDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).insertSuggestion(value);
		}
		else if (frag instanceof ComposeFragment)
		{
			((ComposeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).appendContact(value);
		}
		else if (frag instanceof ContactFragment)
		{
			((ContactFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).appendToMessage(value);
		}
		else
		{
			reportVoiceError(mContext);
		}
	}

	/**
	 * A search goes into the home screen's search box, or adds a contact by name on the compose
	 * screen. On any other screen it opens a new HomeFragment seeded with the text. The
	 * confirmation is spoken in all three cases.
	 */
	public static void handleSearch(Context mContext, String voiceResult)
	{
		MainActivity activity = (MainActivity) mContext;
		Fragment frag = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		if (frag instanceof HomeFragment)
		{
			((HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).setSearchText(voiceResult);
		}
		else if (frag instanceof ComposeFragment)
		{
			((ComposeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).addContactByName(voiceResult);
		}
		else if (!(frag instanceof ComposeFragment))
		{
			showSearchFragment(mContext, voiceResult);
		}
		speak(mContext, activity.getResources().getString(R.string.search_talkback) + " " + voiceResult, null);
	}

	/**
	 * Acts only when the first word is "keyboard", case-insensitively. Note the value written to
	 * ENABLE_KEYBOARD here is true. commit() writes the preference synchronously before
	 * refreshSettings runs.
	 */
	public static void disableKeyboard(Context mContext,String voiceResult)
	{
		MainActivity activity = (MainActivity) mContext;
		final String[] cmd = voiceResult.split(" ");
		if (cmd[0] != null && cmd[0].equalsIgnoreCase("keyboard"))
		{
			AppSettings.getInstance(activity).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", true).commit();
			speak(mContext, activity.getResources().getString(R.string.keyboard_off_talkback), null);
			Toast.makeText(activity, "Keyboard has been disabled", Toast.LENGTH_SHORT).show();
			activity.refreshSettings();
		}
		else
		{
			reportVoiceError(mContext);
		}
	}

	/**
	 * Counterpart of disableKeyboard: it needs the same "keyboard" first word and writes false to
	 * ENABLE_KEYBOARD.
	 */
	public static void enableKeyboard(Context mContext,String voiceResult)
	{
		MainActivity activity = (MainActivity) mContext;
		final String[] cmd = voiceResult.split(" ");
		if (cmd[0] != null && cmd[0].equalsIgnoreCase("keyboard"))
		{
			AppSettings.getInstance(activity).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.ENABLE_KEYBOARD", false).commit();
			speak(mContext, activity.getResources().getString(R.string.keyboard_on_talkback), null);
			Toast.makeText(activity, "Keyboard has been enabled", Toast.LENGTH_SHORT).show();
			activity.refreshSettings();
		}
		else
		{
			reportVoiceError(mContext);
		}
	}

	/**
	 * Expects "on" or "off" followed by a setting word, for example "on notifications" or "off
	 * dark theme". The on/off word is matched ignoring case.
	 */
	public static void toggleSetting(Context mContext,String voiceResult)
	{
		MainActivity activity = (MainActivity) mContext;
		String cmds[] = null;
		if (voiceResult != null)
		{
			cmds = voiceResult.replace("auto play", "autoplay").split(" ");
		}
		// A command that starts with neither "on" nor "off" falls through both branches and does
		// nothing, not even reportVoiceError.
		if (cmds[0] != null && cmds[0].equalsIgnoreCase("on"))
		{
			if (cmds.length > 1)
			{
				// This word is matched case-sensitively, unlike the on/off word. Because cmds
				// comes from a split on single spaces, each case sees one word only, so "auto play"
				// is joined into "autoplay" before the split.
				switch (cmds[1])
				{
				case "auto-play":
				case "autoplay":
				case "auto play":
					AppSettings.getInstance(activity).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.AUTO_PLAY", true).commit();
					Toast.makeText(mContext, "Auto Play has been turned on", Toast.LENGTH_SHORT).show();
					speak(mContext, "Auto play " + activity.getResources().getString(R.string.settings_on_talkback), null);

					activity.refreshSettings();
					break;
				case "notification":
					AppSettings.getInstance(activity).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.NOTIFICATION", true).commit();
					Toast.makeText(mContext, "Notification has been turned on", Toast.LENGTH_SHORT).show();
					speak(mContext, "Notification " + activity.getResources().getString(R.string.settings_on_talkback), null);
					activity.refreshSettings();
					break;
				case "notifications":
					AppSettings.getInstance(activity).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.NOTIFICATION", true).commit();
					Toast.makeText(mContext, "Notification has been turned on", Toast.LENGTH_SHORT).show();
					speak(mContext, "Notification " + activity.getResources().getString(R.string.settings_on_talkback), null);
					activity.refreshSettings();
					break;
				case "dark":
					// The dark theme changes only when the named purchase is owned. Without it the
					// command is reported as an error.
					if (activity.isPurchased("unlock_full_upgrade_speech_and_translator"))
					{
						// "on dark theme" splits into three words and applies the theme. "on dark"
						// reports an error. A third word other than "theme" changes nothing and
						// speaks nothing, but refreshSettings still runs.
						if (cmds.length > 2)
						{
							if (cmds[2].equals("theme"))
							{
								// The preference is committed before applyTheme is called.
								AppSettings.getInstance(activity).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.DARK_THEME", true).commit();
								activity.applyTheme();
								Toast.makeText(mContext, "Applied Dark Theme", Toast.LENGTH_SHORT).show();

								speak(mContext, activity.getResources().getString(R.string.dark_theme_on_talkback), null);
							}
						}
						else
						{
							reportVoiceError(mContext);
						}
						activity.refreshSettings();
					}
					else
					{
						reportVoiceError(mContext);
					}
					break;
				default:
					reportVoiceError(mContext);
					break;
				}
			}
			else
			{
				reportVoiceError(mContext);
			}
		}
		else if (cmds[0] != null && cmds[0].equalsIgnoreCase("off"))
		{
			// Same layout as the "on" branch, but it writes false. Here the spoken confirmation
			// comes before the toast.
			if (cmds.length > 1)
			{
				switch (cmds[1])
				{
				case "auto-play":
				case "autoplay":
				case "auto play":
					AppSettings.getInstance(activity).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.AUTO_PLAY", false).commit();
					speak(mContext, "Auto play " + activity.getResources().getString(R.string.settings_off_talkback), null);
					Toast.makeText(mContext, "Auto Play has been turned off", Toast.LENGTH_SHORT).show();
					activity.refreshSettings();
					break;
				case "notification":
					AppSettings.getInstance(activity).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.NOTIFICATION", false).commit();
					speak(mContext, "Notification " + activity.getResources().getString(R.string.settings_off_talkback), null);
					Toast.makeText(mContext, "Notification has been turned off", Toast.LENGTH_SHORT).show();
					activity.refreshSettings();
					break;
				case "notifications":
					AppSettings.getInstance(activity).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.NOTIFICATION", false).commit();
					speak(mContext, "Notification " + activity.getResources().getString(R.string.settings_off_talkback), null);
					Toast.makeText(mContext, "Notification has been turned off", Toast.LENGTH_SHORT).show();
					activity.refreshSettings();
					break;
				case "dark":
					if (activity.isPurchased("unlock_full_upgrade_speech_and_translator"))
					{
						if (cmds.length > 2)
						{
							if (cmds[2].equals("theme"))
							{
								AppSettings.getInstance(activity).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.DARK_THEME", false).commit();
								activity.applyTheme();
								speak(mContext, activity.getResources().getString(R.string.dark_theme_off_talkback), null);
								Toast.makeText(mContext, "Removed Dark Theme", Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							reportVoiceError(mContext);
						}
						activity.refreshSettings();
					}
					else
					{
						reportVoiceError(mContext);
					}

					break;
				default:
					reportVoiceError(mContext);
					break;
				}
			}
			else
			{
				reportVoiceError(mContext);
			}
		}
	}

	/**
	 * Handles "translator <word> <language>" and bare screen names. With a limit of 3, everything
	 * after the second word stays together. For example, "translator to spanish mexico" gives
	 * language "spanish mexico", which changeTranslatorLanguage turns into "Spanish(Mexico)". The
	 * middle word is never checked.
	 */
	public static void navigateTranslator(Context mContext, String voiceResult)
	{
		MainActivity activity = (MainActivity) mContext;
		activity.getSupportFragmentManager().findFragmentById(R.id.container);
		final String[] cmds = voiceResult.split(" ", 3);

		if (cmds.length == 3)
		{
			final String language = cmds[2];
			final String screenName = cmds[0];
			if (screenName.equalsIgnoreCase("translator"))
			{
				// The screen opens only when changeTranslatorLanguage returns true. When it
				// returns false, that method has already said the language is unavailable, and
				// voice_error is spoken as well.
				boolean isLanguageApplied = changeTranslatorLanguage(mContext, language);
				if (isLanguageApplied)
				{
					speak(mContext, activity.getResources().getString(R.string.navigate_talkback) + " " + screenName, null);
					openScreen(mContext,screenName);
				}
				else
				{
					speak(mContext, activity.getResources().getString(R.string.voice_error), null);
				}
			}
			else
			{
				speak(mContext, activity.getResources().getString(R.string.voice_error), null);
			}
		}
		else if (cmds.length == 1 && !voiceResult.contains("translator"))
		{
			// A single word other than one containing "translator" is treated as a screen name and
			// passed straight to openScreen. Two-word input, or a lone word containing
			// "translator", lands in the error branch.
			speak(mContext, activity.getResources().getString(R.string.navigate_talkback) + " " + voiceResult, null);
			openScreen(mContext,voiceResult);
		}
		else
		{
			speak(mContext, activity.getResources().getString(R.string.voice_error), null);
		}
	}

	/**
	 * Leaves the translator for the word pad, but only when the translator is showing and the
	 * spoken word is exactly "translator", ignoring case. Otherwise nothing happens.
	 */
	public static void closeTranslator(Context mContext, String voiceResult)
	{
		MainActivity activity = (MainActivity) mContext;
		Fragment frag = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		if (frag instanceof TranslatorFragment)
		{
			if (voiceResult.equalsIgnoreCase("translator"))
			{
                speak(mContext, "Translator" + " " + activity.getResources().getString(R.string.closing_talkback), null);
				openScreen(mContext,"wordpad");
			}
		}
	}

	/**
	 * Saves the word pad document on the word "memo", ignoring case. The confirmation is spoken
	 * only when saveDocument returns true.
	 */
	public static void saveMemo(Context mContext, String voiceResult)
	{
		MainActivity activity = (MainActivity) mContext;
		Fragment frag = activity.getSupportFragmentManager().findFragmentById(R.id.container);

		if (frag instanceof WordPadFragment)
		{
			if (voiceResult.equalsIgnoreCase("memo"))
			{
				if (((WordPadFragment) frag).saveDocument()){
                    speak(mContext, "Saving memo", null);
                }
			}
		}
	}

	/**
	 * errorsMuted suppresses only the toast and the spoken error. voiceInput.reset() runs every
	 * time.
	 */
	public static void reportVoiceError(Context mContext)
	{
		MainActivity activity = (MainActivity) mContext;
		if (!activity.errorsMuted)
		{
			Toast.makeText(activity, R.string.voice_error, Toast.LENGTH_SHORT).show();
			speak(mContext, activity.getResources().getString(R.string.voice_error), null);
		}
		activity.voiceInput.reset();
	}

	/**
	 * Maps a spoken screen name to a fragment and its navigation item. Matching is exact and
	 * case-sensitive, so "Word Pad" and "WordPad" need their own cases, while a variant such as
	 * "Contact Us" falls to default.
	 */
	private static void openScreen(Context mContext,String screenName)
	{
		int id = 0;
		BaseFragment frag = null;

		MainActivity activity = (MainActivity) mContext;

		switch (screenName)
		{
		case "messages":
			frag = new HomeFragment();
			id = R.id.home;
			break;
		case "contacts":
			frag = new ComposeFragment();
			id = R.id.contacts;
			break;
		case "word pad":
		case "Word Pad":
			frag = new WordPadFragment();
			id = R.id.wordPad;
			break;
		case "WordPad":
			frag = new WordPadFragment();
			id = R.id.wordPad;
			break;
		case "wordpad":
			frag = new WordPadFragment();
			id = R.id.wordPad;
			break;
		case "translator":
			frag = new TranslatorFragment();
			id = R.id.translator;
			break;

		case "settings":
			frag = new SettingsFragment();
			id = R.id.settings;
			break;

		case "setting":
			frag = new SettingsFragment();
			id = R.id.settings;
			break;

		case "contact us":
			frag = new ContactFragment();
			id = R.id.contactus;
			break;

		case "contact":
			frag = new ContactFragment();
			id = R.id.contactus;
			break;

		case "privacy policy":
			frag = new PrivacyFragment();
			id = R.id.privacy;
			break;

		case "privacy":
			frag = new PrivacyFragment();
			id = R.id.privacy;
			break;

		case "about":
			frag = new AboutFragment();
			id = R.id.about;
			break;

		// The browser case starts an external ACTION_VIEW activity and leaves frag null, so no
		// fragment is shown and no navigation item is selected.
		case "browser":
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.google.com"));
			activity.startActivity(intent);
			break;
		// onUnknownCommand runs before the error is reported.
		default:
			activity.onUnknownCommand();
			reportVoiceError(mContext);
			break;
		}
		// Only the fragment cases reach showFragment. id keeps its initial 0 only when frag is
		// null, so selectNavigationItem never receives 0.
		if (frag != null)
		{
			activity.showFragment(R.id.container, frag, true);
			activity.selectNavigationItem(id);
		}
	}

	/**
	 * Opens a fresh HomeFragment with the spoken text under the "searchText" argument, replacing
	 * whatever is in the container.
	 */
	private static void showSearchFragment(Context mContext,String voiceResult)
	{
		MainActivity activity = (MainActivity) mContext;
		BaseFragment frag = new HomeFragment();
		final Bundle bundle = new Bundle();
		bundle.putString("searchText", voiceResult);
		frag.setArguments(bundle);
		// Unlike openScreen, this transaction bypasses showFragment and selects no navigation
		// item.
		final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		ft.replace(R.id.container, frag);
		ft.commit();
	}

	/**
	 * Sets the translator language and returns whether the input was accepted. Its only caller
	 * here, navigateTranslator, opens the translator screen only on true.
	 */
	public static boolean changeTranslatorLanguage(Context mContext, String value)
	{
		MainActivity activity = (MainActivity) mContext;
		boolean accepted = true;
		String[] cmds = value.split(" ");
		final ArrayList<String> listOfLanguages = AppSettings.getInstance(activity).getLanguageNames();

		// Single word: it is capitalised, for example "fRENCH" becomes "French", then tried
		// against the stored names. If it is absent, a fixed set of aliases is tried next, then a
		// set of default regions.
		if (cmds.length == 1)
		{
			final String firstLetter = cmds[0].substring(0, 1).toUpperCase();
			final String remainder = cmds[0].substring(1).toLowerCase();
			final String convertedLanguage = firstLetter + remainder;
			if (listOfLanguages.contains(convertedLanguage))
			{
				AppSettings.getInstance(activity).setTranslationLanguage(convertedLanguage);
				Toast.makeText(activity, "Translator language has been changed to " + convertedLanguage, Toast.LENGTH_SHORT).show();
				speak(mContext, activity.getString(R.string.change_language_talkback) + " " + convertedLanguage, null);
			}
			else if (convertedLanguage.equalsIgnoreCase("polish") || convertedLanguage.equalsIgnoreCase("catalan") || convertedLanguage.equalsIgnoreCase("finish") || convertedLanguage.equalsIgnoreCase("finnish"))
			{
				switch (convertedLanguage.toLowerCase())
				{
				case "polish":
					AppSettings.getInstance(activity).setTranslationLanguage("Polish");
					Toast.makeText(activity, "Translator language has been changed to Polish", Toast.LENGTH_SHORT).show();
					speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " Polish", null);
					break;

				case "catalan":
					AppSettings.getInstance(activity).setTranslationLanguage("Catalan");
					Toast.makeText(activity, "Translator language has been changed to Catalan", Toast.LENGTH_SHORT).show();
					speak(mContext, activity.getString(R.string.change_language_talkback) + " Catalan", null);
					break;

				case "finish":
					AppSettings.getInstance(activity).setTranslationLanguage("Finnish");
					Toast.makeText(activity, "Translator language has been changed to Finnish", Toast.LENGTH_SHORT).show();
					speak(mContext, activity.getString(R.string.change_language_talkback) + " Finnish", null);
					break;

				case "finnish":
					AppSettings.getInstance(activity).setTranslationLanguage("Finnish");
					Toast.makeText(activity, "Translator language has been changed to Finnish", Toast.LENGTH_SHORT).show();
					speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " Finnish", null);
					break;

				default:
					break;
				}
			}
			else
			{
				// A bare language name picks a fixed region. For example, "english" stores
				// "English(Australia)" and "spanish" stores "Spanish(Mexico)".
				if (convertedLanguage.equalsIgnoreCase("English") || convertedLanguage.equalsIgnoreCase("Chinese") || convertedLanguage.equalsIgnoreCase("French") || convertedLanguage.equalsIgnoreCase("Portuguese") || convertedLanguage.equalsIgnoreCase("Spanish"))
				{
					switch (convertedLanguage.toLowerCase())
					{
					case "english":
						AppSettings.getInstance(activity).setTranslationLanguage("English(Australia)");
						Toast.makeText(activity, "Translator language has been changed to English(Australia)", Toast.LENGTH_SHORT).show();
						speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " English(Australia)", null);
						break;
					case "chinese":
						AppSettings.getInstance(activity).setTranslationLanguage("Chinese(China)");
						Toast.makeText(activity, "Translator language has been changed to Chinese(China)", Toast.LENGTH_SHORT).show();
						speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " Chinese(China)", null);
						break;
					case "french":
						AppSettings.getInstance(activity).setTranslationLanguage("French(Canada)");
						Toast.makeText(activity, "Translator language has been changed to French(Canada)", Toast.LENGTH_SHORT).show();
						speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " French(Canada)", null);
						break;
					case "portuguese":
						AppSettings.getInstance(activity).setTranslationLanguage("Portuguese(Brazil)");
						Toast.makeText(activity, "Translator language has been changed to Portuguese(Brazil)", Toast.LENGTH_SHORT).show();
						speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " Portuguese(Brazil)", null);
						break;
					case "spanish":
						AppSettings.getInstance(activity).setTranslationLanguage("Spanish(Mexico)");
						Toast.makeText(activity, "Translator language has been changed to Spanish(Mexico)", Toast.LENGTH_SHORT).show();
						speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " Spanish(Mexico)", null);
						break;
					default:
						break;
					}
				}
				else
				{
					Toast.makeText(activity, "Sorry, " + convertedLanguage + "  is not available", Toast.LENGTH_SHORT).show();
					speak(mContext, "Sorry, " + convertedLanguage + "  is not available", null);
					// Only this unknown single-word case, and input with no words at all, return
					// false.
					accepted = false;
				}

			}
			activity.refreshSettings();
		}
		else if (cmds.length > 1)
		{
			// Two or more words: the first two become "Language(Region)". For example, "english
			// uk" gives "English(Uk)". Words after the second are ignored.
			final String firstLetter = cmds[0].substring(0, 1).toUpperCase();
			final String remainder = cmds[0].substring(1).toLowerCase();
			final String firstLetter2 = cmds[1].substring(0, 1).toUpperCase();
			final String remainder2 = cmds[1].substring(1).toLowerCase();
			final String convertedLanguage = firstLetter + remainder + "(" + firstLetter2 + remainder2 + ")";

			// If the shaped name is not in the list, the second word alone picks a fixed fallback.
			// "english uk" fails as "English(Uk)" but matches "uk", storing "English(UK)".
			// "chinese hong kong" matches "hong", storing "Chinese(HongKong)".
			if (listOfLanguages.contains(convertedLanguage))
			{
				AppSettings.getInstance(activity).setTranslationLanguage(convertedLanguage);
				Toast.makeText(activity, "Translator language has been changed to " + convertedLanguage, Toast.LENGTH_SHORT).show();
				speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " " + convertedLanguage, null);
			}
			else if (cmds[1].equalsIgnoreCase("hong"))
			{
				AppSettings.getInstance(activity).setTranslationLanguage("Chinese(HongKong)");
				Toast.makeText(activity, "Translator language has been changed to Chinese(HongKong)", Toast.LENGTH_SHORT).show();
				speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " Chinese(HongKong)", null);
			}
			else if (cmds[1].equalsIgnoreCase("us"))
			{
				AppSettings.getInstance(activity).setTranslationLanguage("English(US)");
				Toast.makeText(activity, "Translator language has been changed to English(US)", Toast.LENGTH_SHORT).show();
				speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " English(US)", null);
			}
			else if (cmds[1].equalsIgnoreCase("uk"))
			{
				AppSettings.getInstance(activity).setTranslationLanguage("English(UK)");
				Toast.makeText(activity, "Translator language has been changed to English(UK)", Toast.LENGTH_SHORT).show();
				speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " English(UK)", null);
			}
			else
			{
				// Even after this "not available" message, accepted stays true in the multi-word
				// branch, so navigateTranslator still opens the screen.
				Toast.makeText(activity, "Sorry, " + convertedLanguage + " is not available", Toast.LENGTH_SHORT).show();
				speak(mContext, "Sorry, " + convertedLanguage + "  is not available", null);
			}

			activity.refreshSettings();
		}
		else
		{
			accepted = false;
		}
		return accepted;
	}

	/**
	 * Same shaping as changeTranslatorLanguage, but it needs the words "language to" first and
	 * stores the result with setLanguage, not setTranslationLanguage. It returns nothing. For
	 * example, "language to portuguese brazil" stores "Portuguese(Brazil)".
	 */
	public static void changeLanguage(Context mContext,String result)
	{
		MainActivity activity = (MainActivity) mContext;
		String cmds[] = result.split(" ");
		if (cmds.length > 2)
		{
			// Only the first two words are checked against "language" and "to", ignoring case. Any
			// other start is reported as an error.
			if (cmds[0] != null && cmds[1] != null && cmds[0].equalsIgnoreCase("language") && cmds[1].equalsIgnoreCase("to"))
			{
				final ArrayList<String> listOfLanguages = AppSettings.getInstance(activity).getLanguageNames();
				// Exactly one word after "to" is handled as a bare language name, with the same
				// alias and default-region lists used for the translator.
				if (cmds.length == 3)
				{
					final String firstLetter = cmds[2].substring(0, 1).toUpperCase();
					final String remainder = cmds[2].substring(1).toLowerCase();
					final String convertedLanguage = firstLetter + remainder;
					if (listOfLanguages.contains(convertedLanguage))
					{
						AppSettings.getInstance(activity).setLanguage(convertedLanguage);
						Toast.makeText(activity, "Preferred language has been changed to " + convertedLanguage, Toast.LENGTH_SHORT).show();
						speak(mContext, activity.getString(R.string.change_language_talkback) + " " + convertedLanguage, null);
					}
					else if (convertedLanguage.equalsIgnoreCase("polish") || convertedLanguage.equalsIgnoreCase("catalan") || convertedLanguage.equalsIgnoreCase("finish") || convertedLanguage.equalsIgnoreCase("finnish"))
					{
						switch (convertedLanguage.toLowerCase())
						{
						case "polish":
							AppSettings.getInstance(activity).setLanguage("Polish");
							Toast.makeText(activity, "Preferred language has been changed to Polish", Toast.LENGTH_SHORT).show();
							speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " Polish", null);
							break;

						case "catalan":
							AppSettings.getInstance(activity).setLanguage("Catalan");
							Toast.makeText(activity, "Preferred language has been changed to Catalan", Toast.LENGTH_SHORT).show();
							speak(mContext, activity.getString(R.string.change_language_talkback) + " Catalan", null);
							break;

						case "finish":
							AppSettings.getInstance(activity).setLanguage("Finnish");
							Toast.makeText(activity, "Preferred language has been changed to Finnish", Toast.LENGTH_SHORT).show();
							speak(mContext, activity.getString(R.string.change_language_talkback) + " Finnish", null);
							break;

						case "finnish":
							AppSettings.getInstance(activity).setLanguage("Finnish");
							Toast.makeText(activity, "Preferred language has been changed to Finnish", Toast.LENGTH_SHORT).show();
							speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " Finnish", null);
							break;

						default:
							break;
						}
					}
					else
					{
						if (convertedLanguage.equalsIgnoreCase("English") || convertedLanguage.equalsIgnoreCase("Chinese") || convertedLanguage.equalsIgnoreCase("French") || convertedLanguage.equalsIgnoreCase("Portuguese") || convertedLanguage.equalsIgnoreCase("Spanish"))
						{
							switch (convertedLanguage.toLowerCase())
							{
							case "english":
								AppSettings.getInstance(activity).setLanguage("English(Australia)");
								Toast.makeText(activity, "Preferred language has been changed to English(Australia)", Toast.LENGTH_SHORT).show();
								speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " English(Australia)", null);
								break;
							case "chinese":
								AppSettings.getInstance(activity).setLanguage("Chinese(China)");
								Toast.makeText(activity, "Preferred language has been changed to Chinese(China)", Toast.LENGTH_SHORT).show();
								speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " Chinese(China)", null);
								break;
							case "french":
								AppSettings.getInstance(activity).setLanguage("French(Canada)");
								Toast.makeText(activity, "Preferred language has been changed to French(Canada)", Toast.LENGTH_SHORT).show();
								speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " French(Canada)", null);
								break;
							case "portuguese":
								AppSettings.getInstance(activity).setLanguage("Portuguese(Brazil)");
								Toast.makeText(activity, "Preferred language has been changed to Portuguese(Brazil)", Toast.LENGTH_SHORT).show();
								speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " Portuguese(Brazil)", null);
								break;
							case "spanish":
								AppSettings.getInstance(activity).setLanguage("Spanish(Mexico)");
								Toast.makeText(activity, "Preferred language has been changed to Spanish(Mexico)", Toast.LENGTH_SHORT).show();
								speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " Spanish(Mexico)", null);
								break;
							default:
								break;
							}

						}
						else
						{
							Toast.makeText(activity, "Sorry, " + convertedLanguage + "  is not available", Toast.LENGTH_SHORT).show();
							speak(mContext, "Sorry, " + convertedLanguage + "  is not available", null);
						}

					}
					activity.refreshSettings();

				}
				else if (cmds.length > 3)
				{
					// Four or more words: the third and fourth form "Language(Region)", for
					// example "Chinese(Hong)" from "language to chinese hong kong". The fourth
					// word then selects the fallback, here "hong", which stores
					// "Chinese(HongKong)".
					final String firstLetter = cmds[2].substring(0, 1).toUpperCase();
					final String remainder = cmds[2].substring(1).toLowerCase();
					final String firstLetter2 = cmds[3].substring(0, 1).toUpperCase();
					final String remainder2 = cmds[3].substring(1).toLowerCase();
					final String convertedLanguage = firstLetter + remainder + "(" + firstLetter2 + remainder2 + ")";

					if (listOfLanguages.contains(convertedLanguage))
					{
						AppSettings.getInstance(activity).setLanguage(convertedLanguage);
						Toast.makeText(activity, "Preferred language has been changed to " + convertedLanguage, Toast.LENGTH_SHORT).show();
						speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " " + convertedLanguage, null);
					}
					else if (cmds[3].equalsIgnoreCase("hong"))
					{
						AppSettings.getInstance(activity).setLanguage("Chinese(HongKong)");
						Toast.makeText(activity, "Preferred language has been changed to Chinese(HongKong)", Toast.LENGTH_SHORT).show();
						speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " Chinese(HongKong)", null);
					}
					else if (cmds[3].equalsIgnoreCase("us"))
					{
						AppSettings.getInstance(activity).setLanguage("English(US)");
						Toast.makeText(activity, "Preferred language has been changed to English(US)", Toast.LENGTH_SHORT).show();
						speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " English(US)", null);
					}
					else if (cmds[3].equalsIgnoreCase("uk"))
					{
						AppSettings.getInstance(activity).setLanguage("English(UK)");
						Toast.makeText(activity, "Preferred language has been changed to English(UK)", Toast.LENGTH_SHORT).show();
						speak(mContext, activity.getResources().getString(R.string.change_language_talkback) + " English(UK)", null);
					}
					else
					{
						Toast.makeText(activity, "Sorry, " + convertedLanguage + " is not available", Toast.LENGTH_SHORT).show();
						speak(mContext, "Sorry, " + convertedLanguage + "  is not available", null);
					}
					activity.refreshSettings();
				}
			}
			else
			{
				reportVoiceError(mContext);
			}
		}
		else
		{
			reportVoiceError(mContext);
		}
	}

	/**
	 * Looks up title by display name and dials one of the numbers of the first match. When nothing
	 * is found, title itself is treated as the number.
	 */
	public static void callContact(Context mContext, String title)
	{
		final MainActivity activity = (MainActivity) mContext;
		final Intent callIntent = new Intent(Intent.ACTION_CALL);
		final ArrayList<Conversation> contacts = new ArrayList<Conversation>();
		c_2.a(activity);
		final h query = c_2.a();
		query.a(b_2.b_3.DisplayName, title);

		List<b_2> existingUsers = query.a();

		// Every returned item is turned into a Conversation, but only the first one's participants
		// are used.
		if (null != existingUsers && !existingUsers.isEmpty())
		{
			for (int i = 0; i < existingUsers.size(); i++)
			{
				contacts.add(buildContactInfo(existingUsers, i));
			}

			// If the first match has no participants, nothing is spoken or dialled.
			if (!contacts.get(0).getParticipants().isEmpty())
			{
				speak(mContext, activity.getResources().getString(R.string.call_talkback) + " " + title, null);
				String[] numbers = new String[contacts.get(0).getParticipants().size()];
				for (int i = 0; i < contacts.get(0).getParticipants().size(); i++)
				{
					// All whitespace is stripped from each number, so copies that differ only in
					// spacing collapse to one in the set below.
					numbers[i] = ((g) contacts.get(0).getParticipants().get(i)).a().replaceAll("\\s+", "");
				}

				// The HashSet removes duplicate numbers but does not keep their order, so the
				// dialog order need not match the contact's order.
				@SuppressWarnings("all")
				final String[] phoneNumbers = new HashSet<String>(Arrays.asList(numbers)).toArray(new String[0]);

				final ArrayList<String> selectedNumber = new ArrayList<String>();
				// Several distinct numbers bring up a chooser. A single number is dialled without
				// asking, and an empty array does nothing.
				if (phoneNumbers.length > 1)
				{
					new android.support.v7.app.AlertDialog.Builder(activity).setTitle("Select Phone Number").setMultiChoiceItems(phoneNumbers, null, new DialogInterface.OnMultiChoiceClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked)
						{
							// selectedNumber is shared with the OK listener. When an item is
							// checked, every other row is unchecked and its number removed from
							// the list, so the list holds at most the latest checked number.
							if (isChecked)
							{
								selectedNumber.add(phoneNumbers[which]);

								// Only one number may stay checked at a time
								for (int i = 0 ; i < phoneNumbers.length;i++)
								{
									if (i != which)
									{
										((android.support.v7.app.AlertDialog) dialog).getListView().setItemChecked(i,false);

										if (selectedNumber.contains(phoneNumbers[i]))
										{
											selectedNumber.remove(phoneNumbers[i]);
										}
									}
								}

							}
							else if (!isChecked)
							{
								if (selectedNumber.contains(phoneNumbers[which]))
								{
									selectedNumber.remove(phoneNumbers[which]);
								}
							}

						}
					}).setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK dials only when a number is still checked. Cancel closes the
							// dialog without dialling.
							if (selectedNumber != null && selectedNumber.size() > 0)
							{
								if (selectedNumber.get(0) != null)
								{
									placeCall(mContext, callIntent, selectedNumber.get(0), title);
								}
							}
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{

						}
					}).create().show();
				}
				else if (phoneNumbers.length == 1)
				{
					contacts.get(0).getTitle();
					placeCall(mContext, callIntent, phoneNumbers[0].replaceAll("\\s+", ""), title);
				}
			}
		}
		else
		{
			// With no match, only a title of exactly 12 characters, spaces included, is spoken and
			// dialled with its whitespace removed. Any other length produces "Number is wrong".
			if (title.length() == 12)
			{
				speak(mContext, activity.getResources().getString(R.string.call_talkback) + " " + title, null);
				placeCall(mContext, callIntent, title.replaceAll("\\s+", ""), title);
			}
			else
			{
				speak(mContext, "Number is wrong", null);
			}
			return;
		}
	}

	/**
	 * Puts the number into the callIntent as a "tel:" URI. The call starts only if CALL_PHONE is
	 * already granted; otherwise it is skipped without asking for the permission.
	 */
	private static void placeCall(Context mContext, Intent callIntent, String number, String name)
	{
		MainActivity activity = (MainActivity) mContext;
		callIntent.setData(Uri.parse("tel:" + number));

		if (android.support.v4.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
		{
			activity.startActivity(callIntent);
		}
	}

	/**
	 * Builds a Conversation from the item at position, passing false as the last constructor
	 * argument. Participants are set afterwards from the same item's e() value.
	 */
	private static Conversation buildContactInfo(List<b_2> users, int position)
	{
		Conversation contact = new Conversation(users.get(position).a(), users.get(position).b(), users.get(position).c(), users.get(position).d(), users.get(position).f(), users.get(position).g(), users.get(position).h(), users.get(position).i(), false);
		contact.setParticipants(users.get(position).e());
		return contact;
	}

	/**
	 * Opens a fresh ComposeFragment with the spoken name under the "displayName" argument. The
	 * spoken confirmation is queued before the transaction is committed.
	 */
	public static void showContactFragment(Context mContext,String text)
	{
		MainActivity activity = (MainActivity) mContext;
		BaseFragment contactFragment = new ComposeFragment();
		final Bundle bundle = new Bundle();
		speak(mContext, activity.getResources().getString(R.string.text_talkback) + " " + text, null);
		bundle.putString("displayName", text);
		contactFragment.setArguments(bundle);
		final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		ft.replace(R.id.container, contactFragment);
		ft.commit();
	}

	/**
	 * Switches to the word pad only while the translator is showing; on any other screen it does
	 * nothing.
	 */
	public static void returnToWordPad(Context mContext) {
		MainActivity activity = (MainActivity) mContext;
		Fragment frag = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		if (frag instanceof TranslatorFragment){
			openScreen(mContext,"wordpad");
		}
	}
}
