/*
 * Pairs the parsed JSON of a text-recognition reply with the text elements taken from it.
 * detectDocumentTextREST hands this pair to onResult.
 */
package handwriting.to.text.convert.vision;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Результат анализа текста
 */
public class GCVResponse {
  protected JSONObject jsonResponseObject;
  /**
   * The list is stored as given, and the getter returns that same instance.
   */
  protected ArrayList<TextElement> textElements;

  public GCVResponse(JSONObject jsonResponseObject, ArrayList<TextElement> textElements) {
    this.jsonResponseObject = jsonResponseObject;
    this.textElements = textElements;
  }

  public JSONObject getJsonResponseObject() {
    return jsonResponseObject;
  }

  public ArrayList<TextElement> getTextElements() {
    return textElements;
  }
}
