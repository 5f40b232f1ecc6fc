package com.mellarel.security.commandcentremobile.common;

import android.net.Uri;
import android.net.Uri.Builder;

import com.mellarel.security.commandcentremobile.FatalError;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Link {

    private URL mUrl;
    /**
     * One shared instance. Because equals compares URL strings, any Link to the same string is
     * equal to it.
     */
    private static final Link s_dummyLink = new Link("http://localhost/null");

    public static Link dummyLink() {
        return s_dummyLink;
    }

    /**
     * Accepts a String, JSONObject or URL. A null value, as judged by Util.isNull, or any other
     * type returns null rather than throwing.
     */
    public static Link create(Object url) {
        if (!Util.isNull(url)) {
            if (url instanceof String) {
                return new Link((String) url);
            } else if (url instanceof JSONObject) {
                return new Link((JSONObject) url);
            } else if (url instanceof URL) {
                return new Link((URL) url);
            }
        }
        return null;
    }

    public Link(URL url) {
        mUrl = url;
    }

    /**
     * Text that does not parse as a URL raises FatalError, not a checked exception.
     */
    public Link(String urlString) {
        try {
            // Unescape the slash
            String unescaped = urlString.replace("\\/", "/");
            // Pull the url out of any square brackets
            if (urlString.startsWith("[") && urlString.endsWith("]"))
                unescaped = unescaped.substring(1, unescaped.length() - 1);
            mUrl = new URL(unescaped);
        } catch (MalformedURLException e) {
            throw new FatalError("Link", e);
        }
    }

    /**
     * Create a Link from a JSONObject if it contains an href field.
     *
     * @throws FatalError
     **/
    public Link(JSONObject urlObj) {
        // Both a missing href and an href that is neither a String nor a URL end in FatalError.
        if (!urlObj.has("href"))
            throw new FatalError("Link could not extract a URL from the given JSONObject");

        try {
            Object url = urlObj.get("href");

            if (url instanceof String) {
                mUrl = new URL((String) url);
            } else if (url instanceof URL) {
                mUrl = (URL) url;
            } else {
                throw new FatalError(String.format(
                        "Link expects a key value pair of href-> either String or URL. Got %s",
                        url));
            }
        } catch (JSONException | MalformedURLException e) {
            throw new FatalError("Link", e);
        }
    }

    @Override
    public String toString() {
        return mUrl.toString();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Link)) {
            return false;
        }
        Link l = (Link) other;

        // Compares string forms rather than calling URL.equals, which can resolve host names.
        return mUrl.toString().equals(l.mUrl.toString());
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Uses the same string form as equals, so equal Links hash alike.
        hash = 31 * hash + mUrl.toString().hashCode();
        return hash;
    }

    /**
     * withQueryParameter returns a <b>new Link</b> with the passed query
     * parameter inserted into the main url.
     * <p>Specifics: If the querystring parameter doesn't already exist, then it
     * is inserted into place.</p>
     * <p>If the querystring parameter does exist, then the original
     * querystring's values are modified and inserted into the returned url.</p>
     *
     * @param qs    The querystring parameter to insert
     * @param value The value of the querystring parameter
     * @return New Link with the appropriate modification.
     * The original URL is unmodified.
     **/
    public Link withQueryParameter(final String qs, final String value) throws MalformedURLException {
        Util.ParameterAssert(value);
        Util.ParameterAssert(qs);
        // Works on a copy parsed from the string, so mUrl is never changed.
        Builder base = Uri.parse(mUrl.toString()).buildUpon();
        Builder uriBuilder = setQueryParameter(base.build(), qs, value);
        URL u = new URL(uriBuilder.toString());
        return new Link(u);
    }

    // Same as withQueryParameter, but raises a FatalError instead of a checked exception
    public Link withQueryParameterF(final String qs, final String value) {
        try {
            return withQueryParameter(qs, value);
        } catch (MalformedURLException e) {
            throw new FatalError(
                    "MalformedURLException when calling withQueryParameter; this invocation is expected never to fail");
        }
    }

    public URL getUrl() {
        return mUrl;
    }

    // There is no API to do a "putOrUpdate" on QueryParameter (this is the
    // "second" behaviour described above), so the query is rebuilt here.
    private Builder setQueryParameter(Uri srcUri, String key, String value) {
        // When the key is absent it is appended and other parameters are untouched: "?a=1" with
        // b=2 gives "?a=1&b=2".
        String oldVal = srcUri.getQueryParameter(key);
        if (Util.isNull(oldVal)) {
            return srcUri.buildUpon().appendQueryParameter(key, value);
        }
        Set<String> queryParametersList = srcUri.getQueryParameterNames();

        Builder modifiedUri = srcUri.buildUpon().clearQuery();
        // The query is rebuilt from the distinct names, each with its first value. So
        // "?a=1&b=3&b=4" with b=2 gives one b: "?a=1&b=2".
        for (String origKey : queryParametersList) {
            modifiedUri.appendQueryParameter(origKey, origKey.equals(key) ? value
                    : srcUri.getQueryParameter(origKey));
        }
        return modifiedUri;
    }
}
