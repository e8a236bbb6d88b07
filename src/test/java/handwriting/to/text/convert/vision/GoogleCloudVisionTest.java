package handwriting.to.text.convert.vision;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GoogleCloudVisionTest {

    @Test
    public void wordsAreTheAnnotationsWithoutLocaleAndAMissingCoordinateIsZero() throws Exception {
        JSONObject response = new JSONObject("{\"responses\":[{\"textAnnotations\":["
                + "{\"locale\":\"en\",\"description\":\"Hi there\",\"boundingPoly\":{\"vertices\":[{},{},{},{}]}},"
                + "{\"description\":\"Hi\",\"boundingPoly\":{\"vertices\":[{\"y\":10},{\"x\":40,\"y\":10},{\"x\":40,\"y\":30},{\"y\":30}]}}]}]}");
        ArrayList<TextElement> words = new GoogleCloudVision().parseJSONResponse(response);
        assertEquals(1, words.size());
        assertEquals("Hi", words.get(0).getText());
        assertEquals(0, words.get(0).getP1().x);
        assertEquals(40, words.get(0).getWidth());
        assertEquals(20, words.get(0).getHeight());
    }
}
