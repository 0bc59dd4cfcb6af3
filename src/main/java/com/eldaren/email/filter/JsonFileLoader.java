/*
 * Reads one named filter file and binds its JSON to a requested class with Gson. When
 * Logger2.DEBUG is set the file comes from bundled assets under "filter/"; otherwise it is the
 * downloaded file, read through SecurityFacade.wrapInput. Only fields marked @Expose are bound,
 * and every Pattern value is compiled from its string form.
 */
package com.eldaren.email.filter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.platform.service.PlatformServices;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.regex.Pattern;

class JsonFileLoader {
    private Gson gson = new GsonBuilder()
            .registerTypeAdapter(Pattern.class, new PatternSerializer())
            .registerTypeAdapter(Pattern.class, new PatternDeserializer())
            .excludeFieldsWithoutExposeAnnotation()
            .setPrettyPrinting()
            .create();
    /**
     * Synchronized, so one loader instance reads one file at a time. Returns null when the stream
     * is null or an IOException occurs; only IOException is caught, so Gson parse exceptions reach
     * the caller.
     */
    synchronized <T> T loadJson(String file, Class<T> type) {
        T t = null;
        InputStream is = null;
        InputStream decryptedIs = null;
        try {
            if (Logger2.DEBUG) {
                is = PlatformServices.getInstance().openAsset("filter/" + file);
            } else {
                is = PlatformServices.getInstance().openFile(file);
            }
            // Downloaded files are read through the security layer; bundled assets are read as is
            if (!Logger2.DEBUG) {
                decryptedIs = SecurityFacade.getInstance().wrapInput(is);
            } else {
                decryptedIs = is;
            }
            if (decryptedIs != null) {
                String json = IOUtils.toString(decryptedIs);
                t = gson.fromJson(json, type);
            }
        } catch (IOException e1) {
            Logger2.error("JsonFileLoader", e1, e1.getMessage());
        } finally {
            // In debug both variables refer to the same stream; closeQuietly tolerates the second
            // close and null values.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(decryptedIs);
        }
        return t;
    }

    private class PatternSerializer implements JsonSerializer<Pattern> {

        @Override
        public JsonElement serialize(Pattern src, Type typeOfSrc, JsonSerializationContext context) {
            // Only the source text is written, so the flags added on reading do not appear in
            // output.
            return new JsonPrimitive(src.pattern());
        }
    }
    
    private class PatternDeserializer implements JsonDeserializer<Pattern> {

        @Override
        public Pattern deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Every Pattern field is case-insensitive, and DOTALL lets "." cross line breaks
            // inside multi-line text.
            return Pattern.compile(json.getAsString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
    }
}
