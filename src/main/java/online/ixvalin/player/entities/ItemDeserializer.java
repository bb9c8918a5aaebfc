/*
 * Builds an Item from its JSON object, accepting timeout or duration, v_order or sequence, and
 * either flat media keys (url, file, downloadId, mediaType) or a nested media object. Flat keys
 * fill a new Media, and a nested media object replaces it whole.
 */
package online.ixvalin.player.entities;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.lang.reflect.Type;

import online.ixvalin.player.utils.Utils;

public class ItemDeserializer implements JsonDeserializer<Item> {
   @Override
   public Item deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
      Media media = new Media();
      Gson gson = new Gson();
      final JsonObject jsonObject = json.getAsJsonObject();
      final JsonElement jsonTimeout = jsonObject.get("timeout");
      final JsonElement jsonUrl = jsonObject.get("url");
      final JsonElement jsonFile = jsonObject.get("file");
      final JsonElement jsonDownload_id = jsonObject.get("downloadId");
      final JsonElement jsonMediaType = jsonObject.get("mediaType");
      final JsonElement jsonDuration = jsonObject.get("duration");
      final JsonElement jsonOrder = jsonObject.get("v_order");
      final JsonElement jsonSequence = jsonObject.get("sequence");
      final JsonElement jsonChanel = jsonObject.get("chanel");
      final JsonElement jsonMedia = jsonObject.get("media");

      // duration falls back to timeout and sequence to v_order: for {"timeout": 8, "v_order": 3}
      // the item gets duration 8 and sequence 3, and with neither key present both are 0.
      float timeout = Utils.isNotNull(jsonTimeout) ? jsonTimeout.getAsFloat() : 0f;
      float duration = Utils.isNotNull(jsonDuration) ? jsonDuration.getAsFloat() : timeout;
      long v_order = Utils.isNotNull(jsonOrder) ? jsonOrder.getAsLong() : 0;
      long sequence = Utils.isNotNull(jsonSequence) ? jsonSequence.getAsLong() : v_order;
      // A missing chanel becomes an empty string rather than null.
      String chanel = Utils.isNotNull(jsonChanel) ? jsonChanel.getAsString() : "";
      if (Utils.isNotNull(jsonUrl)) {
         media.setContent(jsonUrl.getAsString());
      }
      if (Utils.isNotNull(jsonFile)) {
         media.setFile(gson.fromJson(jsonFile, File.class));
      }
      if (Utils.isNotNull(jsonDownload_id)) {
         media.setDownloadId(jsonDownload_id.getAsLong());
      }
      if (Utils.isNotNull(jsonMediaType)) {
         media.setMediaType(jsonMediaType.getAsString());
      }
      // Checked last so a nested media object wins: any url, file, downloadId or mediaType read
      // above is dropped with the Media they were set on.
      if (Utils.isNotNull(jsonMedia)) {
         media = gson.fromJson(jsonMedia, Media.class);
      }
      // The id is always 0 here; an id key in the JSON is not read.
      return new Item(0, duration, sequence, chanel, media);
   }
}
