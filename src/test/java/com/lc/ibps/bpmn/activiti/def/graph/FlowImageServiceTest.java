/*
 * Renders the leave sample through NatProcImageService and inspects the PNG pixels. A plain render
 * has no red. Styled nodes show borders whose colour spans match the nodes' diagram widths and
 * spacing. Well-formed XML that is not BPMN is rejected.
 */
package com.lc.ibps.bpmn.activiti.def.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lc.ibps.TestContext;
import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;
import com.lc.ibps.bpmn.api.nat.graph.NatProcImageService;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

public class FlowImageServiceTest {
	private final NatProcImageService service = TestContext.bean(NatProcImageService.class);

	private static BufferedImage png(InputStream in) throws Exception {
		// Try-with-resources closes the service's stream once the image has been read.
		try (InputStream image = in) {
			return ImageIO.read(image);
		}
	}

	/** The least and the greatest x of the pixels in that colour, or null where there is none. */
	private static int[] columns(BufferedImage image, int rgb) {
		int[] range = null;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// Counts only fully opaque pixels whose low 24 bits match the colour. The alpha
				// byte sits above those bits.
				if ((image.getRGB(x, y) & 0xFFFFFF) == rgb && (image.getRGB(x, y) >>> 24) == 0xFF) {
					// x grows in the outer loop, so the first hit fixes the least x and each later
					// hit moves the greatest x.
					range = range == null ? new int[] {x, x} : new int[] {range[0], x};
				}
			}
		}
		return range;
	}

	@Test
	public void drawsThePlainDiagram() throws Exception {
		BufferedImage image = png(service.getProcessImageByBpmnXml(TestContext.read("/example/leave.bpmn20.xml")));
		// the sample spans x 20 to 430
		assertTrue(image.getWidth() > 410);
		// With no style map given, not a single red pixel appears.
		assertNull(columns(image, 0xFF0000));
	}

	@Test
	public void drawsStyledNodesInTheirColours() throws Exception {
		Map<String, FlowImageStyle> styles = new HashMap<String, FlowImageStyle>();
		styles.put("apply", new FlowImageStyle("#FF0000"));
		styles.put("end", new FlowImageStyle("#0000FF"));
		BufferedImage image = png(service.getProcessImageByBpmnXml(TestContext.read("/example/leave.bpmn20.xml"), styles));
		// apply spans x 100 to 200, the end event 400 to 430
		int[] red = columns(image, 0xFF0000);
		int[] blue = columns(image, 0x0000FF);
		// The red span covers the apply node, from 100 to 200 for a width of 100. The tolerance of
		// 3 allows for the 3-pixel stroke.
		assertEquals(100, red[1] - red[0], 3);
		// The blue span covers the end event, from 400 to 430 for a width of 30.
		assertEquals(30, blue[1] - blue[0], 3);
		// The gap from the red border's right edge at 200 to the blue border's left edge at 400 is
		// 200.
		assertEquals(400 - 200, blue[0] - red[1], 3);
	}

	@Test
	public void xmlThatIsNotBpmnFails() {
		try {
			service.getProcessImageByBpmnXml("<note><to>x</to></note>");
			fail();
		} catch (RuntimeException expected) {
		}
	}
}
