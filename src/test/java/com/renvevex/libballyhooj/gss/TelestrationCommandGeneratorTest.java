/*
 * Checks the state commands the telestration generator builds for one shape id: each path is
 * telestration/ followed by the type's segment and the id, with points or end appended for partial
 * edits. Each command pairs its path with an operation and a parameter list.
 */
package com.renvevex.libballyhooj.gss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TelestrationCommandGeneratorTest {

    @Test
    public void drawnCurveIsCreatedThenExtended() {
        List<List<Double>> first = Arrays.asList(Arrays.asList(0.1, 0.2), Arrays.asList(0.3, 0.4));
        GssStateCommand create = TelestrationCommandGenerator.INSTANCE.createTelestration(
                TelestrationType.CURVES, "c1", first, "#ff0000");
        assertEquals("telestration/curves/c1", create.getPath());
        assertEquals(StateOperation.CREATE, create.getStateOperation());
        // Create parameters are the point list followed by the color.
        assertEquals(Arrays.asList(first, "#ff0000"), create.getParameters());

        List<List<Double>> more = Arrays.asList(Arrays.asList(0.5, 0.6));
        GssStateCommand append = TelestrationCommandGenerator.INSTANCE.append2DPoints(TelestrationType.CURVES, "c1", more);
        assertEquals("telestration/curves/c1/points", append.getPath());
        // The append operation is checked through its wire string rather than through a constant.
        assertEquals("append", append.getStateOperation().getStateOperation());
        // All appended points travel as one value.
        assertEquals(Arrays.asList(more), append.getParameters());
    }

    @Test
    public void arrowEndIsUpdatedAndArrowDeleted() {
        Double[] end = {0.7, 0.8};
        GssStateCommand update = TelestrationCommandGenerator.INSTANCE.updateEnd(TelestrationType.ARROWS, "a1", end);
        assertEquals("telestration/arrows/a1/end", update.getPath());
        assertEquals(StateOperation.UPDATE, update.getStateOperation());
        // The new end point travels as a single array element of the parameter list.
        assertArrayEquals(end, (Object[]) ((List<?>) update.getParameters()).get(0));

        GssStateCommand delete = TelestrationCommandGenerator.INSTANCE.deleteTelestration(TelestrationType.ARROWS, "a1");
        assertEquals("telestration/arrows/a1", delete.getPath());
        assertEquals(StateOperation.DELETE, delete.getStateOperation());
        // A delete carries no parameters.
        assertEquals(0, ((List<?>) delete.getParameters()).size());
    }
}
