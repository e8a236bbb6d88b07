/*
 * Sends an image to the Cloud Vision annotate endpoint as a document text detection request and
 * turns the reply into TextElements. detectDocumentTextREST base64-encodes the bytes into a JSON
 * body, posts it, reads the whole reply, passes it to parseJSONResponse and reports through
 * VisionEvents. All of this work runs on the calling thread, including the network call and the
 * callbacks. Failures reach onError instead of propagating.
 */
package handwriting.to.text.convert.vision;

import android.graphics.Point;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCloudVision {

  /**
   * Results and failures both arrive here. The error text is the exception message, which may be
   * null.
   */
  public interface VisionEvents {
    void onError(String error);
    void onResult(GCVResponse visionResponse);
  }

  /**
   * Получить из стрима массив байтов
   */
  public byte[] getBytes(InputStream inputStream) throws IOException {
    // Copies the stream in 1024-byte chunks until read returns -1. The stream is left open.
    var byteBuffer = new ByteArrayOutputStream();
    byte[] data = new byte[1024];
    int bytesRead;
    while ((bytesRead = inputStream.read(data)) != -1) {
      byteBuffer.write(data, 0, bytesRead);
    }
    return byteBuffer.toByteArray();
  }

  /**
   * Распарсить ответ и создать List цельных ректов составляющих строку (TextElements)
   */
  public ArrayList<TextElement> parseJSONResponse(JSONObject jsonObject) throws JSONException {
    var textElements = new ArrayList<TextElement>();

    // Only the first entry of responses is used, which matches the single request sent. An empty
    // responses array throws JSONException.
    JSONObject firstResponse = jsonObject.getJSONArray("responses").getJSONObject(0);
    // An image without text gets a response without textAnnotations: no elements. A response
    // with an error still throws below.
    if (!firstResponse.has("textAnnotations") && !firstResponse.has("error")) return textElements;
    JSONArray textAnnotations = firstResponse.getJSONArray("textAnnotations");

    for (int x = 0; x < textAnnotations.length(); x++) {
      var annotation = textAnnotations.getJSONObject(x);
      if (annotation.has("locale")) {
        continue; // Пропускаем аннотации с указанием locale
      }

      String description = annotation.getString("description");
      ArrayList<Point> vertexes = new ArrayList<>();
      JSONArray vertices = annotation.getJSONObject("boundingPoly").getJSONArray("vertices");
      for (int v = 0; v < vertices.length(); v++) {
        JSONObject vertex = vertices.getJSONObject(v);
        // A vertex may omit x or y, and a missing coordinate is taken as 0.
        int positionX = vertex.has("x") ? vertex.getInt("x") : 0;
        int positionY = vertex.has("y") ? vertex.getInt("y") : 0;
        vertexes.add(new Point(positionX, positionY));
      }

      // The first four vertices become p1 to p4 in reply order. Fewer than four throws
      // IndexOutOfBoundsException.
      var p1 = vertexes.get(0);
      var p2 = vertexes.get(1);
      var p3 = vertexes.get(2);
      var p4 = vertexes.get(3);

      textElements.add(new TextElement(description, p1, p2, p3, p4));
    }
    return textElements;
  }

  /**
   * Запрос API на распознание текста
   */
  public void detectDocumentTextREST(final byte[] imageBlob, VisionEvents visionEvents) throws IOException {
    try {
      // Ваш API KEY; the system property vision.server points the request at another server
      URL serverUrl = new URL(System.getProperty("vision.server", "https://vision.googleapis.com")
          + "/v1/images:annotate?key=YOUR_API_KEY");
      // Логика соединения
      HttpURLConnection urlConnection = (HttpURLConnection) serverUrl.openConnection();
      urlConnection.setRequestMethod("POST");
      urlConnection.setDoInput(true);
      urlConnection.setDoOutput(true);
      urlConnection.setRequestProperty("content-type", "application/json; charset=utf-8");
      try (OutputStream outputStream = urlConnection.getOutputStream()) {
        // NO_WRAP keeps the base64 on one line so it can sit inside a JSON string literal.
        String imageInJavaByteStr = Base64.encodeToString(imageBlob, Base64.NO_WRAP);
        String data =
            "{\"requests\": [" +
                "{\"image\": " +
                "{\"content\": \"" + imageInJavaByteStr.trim() + "\"}," +
                "\"features\": [" +
                "{\"type\": \"DOCUMENT_TEXT_DETECTION\"}" +
                "]" +
                "}" +
                "]" +
                "}";

        final byte[] input = data.getBytes(StandardCharsets.UTF_8);
        outputStream.write(input, 0, input.length);
      }

      urlConnection.connect();

      StringBuilder jsonString = new StringBuilder();
      // A non-success HTTP status makes getInputStream throw, so the catch below turns it into
      // onError.
      try (BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream())) { // Читаем ответ
        var bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String read;
        while ((read = bufferedReader.readLine()) != null) {
          // readLine drops line breaks, and the joined text still parses because JSON treats them
          // as whitespace.
          jsonString.append(read);
        }
        var jsonObject = new JSONObject(jsonString.toString());
        // Обрабатываем JSON
        var textElements = parseJSONResponse(jsonObject);
        if (visionEvents != null) {
          visionEvents.onResult(new GCVResponse(jsonObject, textElements));
        }
      }
      catch (Exception e) {
        // This catch also covers exceptions thrown by onResult itself, so a throwing listener then
        // gets onError as well.
        e.printStackTrace();
        if (visionEvents != null) {
          visionEvents.onError(e.getMessage());
        }
      }
      finally {
        // Runs whether parsing succeeds or fails, so the connection is always released.
        urlConnection.disconnect();
      }
    }
    catch (Exception ex) {
      // Catches failures before a response is read, such as building the URL, opening the
      // connection or writing the body. Because of this, the declared IOException does not escape
      // from here.
      ex.printStackTrace();
      if (visionEvents != null) {
        visionEvents.onError(ex.getMessage());
      }
    }
  }
}
