/*
 * Sends one text to a remote translation service's Translate endpoint over HTTPS and returns the
 * translated string. requestTranslation builds the GET request from the constructor's text and
 * target code. On an OK answer it hands the XML body to parseTranslation, which pulls out the text
 * node. Every failure path ends in a null result.
 */
package com.evvira.rnf.avatxt.utils;

import android.content.Context;

import com.evvira.rnf.avatxt.R;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Translator {

    private Context context;
    private String apiKey = null;
    private String subscriptionKey = null;
    String text = null;
    String resultText = null;
    String targetLanguage = null;
    public Translator() {

    }
    /**
     * The target code goes into the query unencoded, so it must already be URL-safe.
     */
    public Translator(Context con, String input, String targetLang) {
        context=con;
        text = input;
        targetLanguage = targetLang;
        apiKey = con.getResources().getString(R.string.translate_api_key);
        subscriptionKey = "YOUR_TRANSLATOR_SUBSCRIPTION_KEY";
    }

    String requestTranslation() {
        StringBuilder builder = new StringBuilder();
        try {
            // Only the text is UTF-8 URL-encoded; for the text a b the query carries a+b.
            String urlString = "https://api.microsofttranslator.com/v2/http.svc/Translate?text="+ URLEncoder.encode(text,"UTF-8") + "&to=" + targetLanguage + "&api-version=1.0";
            System.out.print(urlString);
            URL url = new URL(urlString);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            // The key travels in this request header, not in the query string.
            connection.setRequestProperty("Ocp-Apim-Subscription-Key", subscriptionKey);

            InputStream result;
            // getResponseCode sends the request and waits for the status line.
            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                result = connection.getInputStream();
                try {
                    return parseTranslation(result);
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
            } else {
                // The error body is read only so it can be printed; the method still returns null.
                // An error answer without a body has no error stream.
                result = connection.getErrorStream();
                if (result == null) {
                    return null;
                }
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(result));
            String line;

            while ((line = in.readLine()) != null) {
                builder.append(line);
            }

            // A second getResponseCode returns the cached status, so only error bodies are
            // printed.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                System.err.println(builder);
            }
        }  catch (IOException | JsonSyntaxException e) {
            System.err.println(e.getMessage());
            return null;
        }
        return null;
    }

    /**
     * Walks the XML events, printing each one, and returns the text of the last TEXT event. For a
     * body holding one element with the text Hola the result is Hola; a body with no text gives an
     * empty string.
     */
    String parseTranslation(InputStream in) throws IOException, XmlPullParserException {

        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        xmlFactoryObject.setNamespaceAware(true);
        XmlPullParser parser = xmlFactoryObject.newPullParser();
        // A null encoding lets the parser detect it from the document.
        parser.setInput(in, null);
        int parserEvent = parser.getEventType();
        String result = "";
        while (parserEvent != XmlPullParser.END_DOCUMENT) {
            switch (parserEvent) {
                case XmlPullParser.START_DOCUMENT:
                    System.out.println("Start document");
                    break;
                case XmlPullParser.START_TAG:
                    System.out.println("Start tag " + parser.getName());

                    break;
                case XmlPullParser.END_TAG:
                    System.out.println("End tag " + parser.getName());
                    break;
                case XmlPullParser.TEXT:
                    System.out.println("Text " + parser.getText());
                    result = parser.getText();
                    break;
            }
            parserEvent = parser.next();
        }
        System.out.println("End document");
        return result;
    }
}
