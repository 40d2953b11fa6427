/*
 * Tests the hyperstack projector by building a hyperstack whose every plane draws a square at its
 * own place, running the plugin, and then driving the viewer with AWT events. The helpers read
 * pixels, labels and private scroll bars back to check which planes were projected. open sets the
 * shared fields stack, plugin and viewer, so every helper that touches the viewer needs open to
 * have run first. After each test, closeAll closes the viewer and then every image that is still
 * open.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.MultiLineLabel;
import ij.process.ByteProcessor;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs the plugin as ImageJ does and drives its viewer with AWT events on the event thread. Plane
 * (c, z, t) of the test hyperstack holds a 4x4 square of value 40c+10z at x = 6(z-1),
 * y = 20(c-1)+6(t-1), so the view tells which planes were projected.
 */
public class Hyperstack_ProjectorTest
{
	/**
	 * Every test hyperstack has Z planes and T frames, and each call to open chooses its own
	 * channel count.
	 */
	static final int Z = 5, T = 3;
	ImagePlus stack;
	Hyperstack_Projector plugin;
	Hyperstack_Projector.CustomWindow viewer;

	@BeforeClass
	public static void startImageJ()
	{
		// WindowManager and the plugin both need an ImageJ instance; NO_SHOW keeps it hidden, and
		// the null check reuses an instance that is already running.
		if (IJ.getInstance() == null) new ImageJ(ImageJ.NO_SHOW);
	}

	@After
	public void closeAll() throws Exception
	{
		// The viewer is closed first so the hidden hyperstack comes back and ids() lists it too;
		// tests that already closed the viewer leave nothing displayable here.
		if (viewer != null && viewer.isDisplayable()) close();
		for (int id : ids())
		{
			ImagePlus imp = WindowManager.getImage(id);
			// Clearing the changes flag keeps close from showing a save prompt, which would block
			// the test thread.
			imp.changes = false;
			imp.close();
		}
	}

	/** Shows a hyperstack of the given channels (mode 0: not a CompositeImage) and runs the plugin on it. */
	void open(int channels, int mode, int z, int t) throws Exception
	{
		ImageStack planes = new ImageStack(30, 40);
		// Channel varies fastest, then plane, then frame, which is the order setDimensions reads.
		// For plane (c=2, z=3, t=2) the value is 40*2+10*3=110 and the square starts at x=12,
		// y=20+6=26.
		for (int f = 1; f <= T; f++) for (int p = 1; p <= Z; p++) for (int c = 1; c <= channels; c++)
		{
			ByteProcessor bp = new ByteProcessor(30, 40);
			bp.setValue(40 * c + 10 * p);
			bp.setRoi(6 * (p - 1), 20 * (c - 1) + 6 * (f - 1), 4, 4);
			bp.fill();
			planes.addSlice(bp);
		}
		stack = new ImagePlus("hs", planes);
		stack.setDimensions(channels, Z, T);
		if (mode > 0) stack = new CompositeImage(stack, mode);
		stack.setOpenAsHyperStack(true);
		stack.show();
		// The plugin starts from this z and t, always on channel 1.
		stack.setPosition(1, z, t);
		plugin = new Hyperstack_Projector();
		plugin.run("");
		// The viewer is taken to be the current image once run returns.
		viewer = (Hyperstack_Projector.CustomWindow)WindowManager.getCurrentImage().getWindow();
	}

	/** The view must hold the squares of planes from..to of channel c, frame t, and no other plane's. */
	void assertView(int c, int t, int from, int to)
	{
		// Each plane's square has its own x, so one view reveals every projected plane. For c=1,
		// t=1, from=2, to=4 the expected values are 0, 60, 70, 80 and 0.
		for (int p = 1; p <= Z; p++)
			assertEquals("plane " + p, p >= from && p <= to ? 40 * c + 10 * p : 0, pixel(c, p, t));
	}

	int pixel(int c, int z, int t)
	{
		// The +1 offsets sample inside the 4x4 square rather than on its corner.
		return viewer.getImagePlus().getProcessor().get(6 * (z - 1) + 1, 20 * (c - 1) + 6 * (t - 1) + 1);
	}

	void assertPosition(int z, int t) throws Exception
	{
		assertEquals(z, stack.getZ());
		assertEquals(t, stack.getT());
		assertEquals("z: " + z, viewer.planeLabel.getText().trim());
		assertEquals("t: " + t, viewer.timeLabel.getText().trim());
		// MyScrollBar2 carries z and MyScrollBar carries t, read through reflection.
		assertEquals(z, this.<Scrollbar>part("MyScrollBar2").getValue());
		assertEquals(t, this.<Scrollbar>part("MyScrollBar").getValue());
	}

	static int[] ids()
	{
		int[] ids = WindowManager.getIDList();
		// getIDList gives null when no image is open.
		return ids == null ? new int[0] : ids;
	}

	@SuppressWarnings("unchecked")
	<V> V part(String name) throws Exception
	{
		// Private fields of CustomWindow are looked up by name, so renaming any of them makes
		// these tests fail with NoSuchFieldException.
		Field f = Hyperstack_Projector.CustomWindow.class.getDeclaredField(name);
		f.setAccessible(true);
		return (V)f.get(viewer);
	}

	static void onEdt(Runnable r) throws Exception
	{
		// invokeAndWait returns only after the handler has run, so assertions made afterwards see
		// its effects.
		EventQueue.invokeAndWait(r);
	}

	void key(int code, int modifiers) throws Exception
	{
		Component canvas = viewer.getCanvas();
		// A KEY_PRESSED event with no character is sent to the canvas, as an arrow or space key
		// would be.
		onEdt(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED)));
	}

	static void mouse(Component c, int id) throws Exception
	{
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, 0, 0, 1, 1, 1, false)));
	}

	void drag(String bar, int value) throws Exception
	{
		Scrollbar s = part(bar);
		onEdt(() ->
		{
			// The value is set before the event is dispatched, so a handler that reads getValue
			// sees it.
			s.setValue(value);
			s.dispatchEvent(new AdjustmentEvent(s, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
		});
	}

	void depth(String text) throws Exception
	{
		TextField field = plugin.projectionDepthField;
		onEdt(() ->
		{
			field.setText(text);
			// ACTION_PERFORMED is the event that Enter fires in a TextField.
			field.dispatchEvent(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, text));
		});
	}

	void close() throws Exception
	{
		// WINDOW_CLOSING is the event the window's close box sends.
		onEdt(() -> viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING)));
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// The condition is polled every 20 ms and the test fails with "timed out" after 10 s.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	@Test
	public void opensViewerInPlaceOfHyperstack() throws Exception
	{
		open(2, CompositeImage.COLOR, 2, 2);
		assertFalse(stack.getWindow().isVisible());
		assertArrayEquals(new int[] {viewer.getImagePlus().getID()}, ids());
		// The default depth projects only the current plane.
		assertView(1, 2, 2, 2);
		assertPosition(2, 2);
		assertTrue(this.<Scrollbar>part("MyScrollBar3").isShowing());
		assertEquals("Color", viewer.colorChoice.getSelectedItem());
	}

	@Test
	public void plainHyperstackHasNoChannelBarNorModeChoice() throws Exception
	{
		open(1, 0, 3, 1);
		assertView(1, 1, 3, 3);
		assertFalse(this.<Scrollbar>part("MyScrollBar3").isShowing());
		assertNull(viewer.colorChoice);
	}

	@Test
	public void refusesWhatIsNoHyperstack() throws Exception
	{
		// The plugin is refused first with no image open, then with a plain three-slice stack,
		// which must stay shown and stay the only image.
		assertRefused();
		ImagePlus plain = IJ.createImage("plain", "8-bit black", 30, 40, 3);
		plain.show();
		assertRefused();
		assertTrue(plain.getWindow().isVisible());
		assertArrayEquals(new int[] {plain.getID()}, ids());
	}

	void assertRefused() throws Exception
	{
		// run gets its own thread because the message dialog is modal and would otherwise block
		// the test.
		Thread run = new Thread(() -> new Hyperstack_Projector().run(""));
		run.start();
		Dialog[] message = new Dialog[1];
		waitFor(() ->
		{
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Dialog && "Message".equals(((Dialog)w).getTitle())) message[0] = (Dialog)w;
			return message[0] != null;
		});
		Field lines = MultiLineLabel.class.getDeclaredField("lines");
		lines.setAccessible(true);
		// The first line of the message is read from MultiLineLabel's private lines field, found
		// as the first child of the dialog's first container.
		assertEquals("This plugin requires a HyperStack.", ((String[])lines.get(((Container)message[0].getComponent(0)).getComponent(0)))[0]);
		waitFor(() ->
		{
			// Disposing the dialog releases the run thread; the dispose is repeated until that
			// thread has ended.
			onEdt(message[0]::dispose);
			run.join(100);
			return !run.isAlive();
		});
	}

	@Test
	public void depthSetsProjectedPlanes() throws Exception
	{
		open(2, CompositeImage.COLOR, 2, 1);
		// Starting at z=2, depth 3 covers planes 2 to 4. Depth 9 is cut to 5 but the view still
		// stops at plane Z. Depth 0 becomes 1, and an unparsable entry keeps the previous depth of
		// 2.
		depth("3");
		assertView(1, 1, 2, 4);
		depth("9");
		assertEquals("5", plugin.projectionDepthField.getText());
		assertView(1, 1, 2, 5);
		depth("0");
		assertEquals("1", plugin.projectionDepthField.getText());
		assertView(1, 1, 2, 2);
		depth("2");
		depth("two");
		assertEquals("2", plugin.projectionDepthField.getText());
		assertView(1, 1, 2, 3);
	}

	@Test
	public void keysAndBarStepPlanes() throws Exception
	{
		open(2, CompositeImage.COLOR, 2, 1);
		key(KeyEvent.VK_UP, 0);
		assertPosition(3, 1);
		assertView(1, 1, 3, 3);
		key(KeyEvent.VK_DOWN, 0);
		assertPosition(2, 1);
		// Each shifted press is followed by a plain step, and the position must end at plane 1 and
		// at plane Z respectively.
		key(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK);
		key(KeyEvent.VK_DOWN, 0);
		assertPosition(1, 1);
		key(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
		key(KeyEvent.VK_UP, 0);
		assertPosition(Z, 1);
		drag("MyScrollBar2", 3);
		assertPosition(3, 1);
		assertView(1, 1, 3, 3);
		Scrollbar bar = part("MyScrollBar2");
		// The value is changed without an event, so only the mouse-release handler can pick it up.
		onEdt(() -> bar.setValue(4));
		mouse(bar, MouseEvent.MOUSE_RELEASED);
		assertPosition(4, 1);
	}

	@Test
	public void keysAndBarStepFrames() throws Exception
	{
		open(2, CompositeImage.COLOR, 1, 1);
		key(KeyEvent.VK_RIGHT, 0);
		assertPosition(1, 2);
		assertView(1, 2, 1, 1);
		key(KeyEvent.VK_LEFT, 0);
		// The second Left starts from frame 1, so the frame must not go below 1.
		key(KeyEvent.VK_LEFT, 0);
		assertPosition(1, 1);
		key(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
		key(KeyEvent.VK_RIGHT, 0);
		assertPosition(1, T);
		key(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		assertPosition(1, 1);
		drag("MyScrollBar", 2);
		assertPosition(1, 2);
		assertView(1, 2, 1, 1);
	}

	@Test
	public void altKeysAndBarStepChannels() throws Exception
	{
		open(2, CompositeImage.COLOR, 1, 1);
		// Alt with an arrow steps channels. Two Right presses from channel 1 must end on channel 2
		// of 2, and the channel bar leaves z and t unchanged.
		key(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK);
		key(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK);
		assertView(2, 1, 1, 1);
		key(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK);
		key(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK);
		assertView(1, 1, 1, 1);
		drag("MyScrollBar3", 2);
		assertView(2, 1, 1, 1);
		assertPosition(1, 1);
	}

	@Test
	public void playAdvancesFramesAndLoops() throws Exception
	{
		open(2, CompositeImage.COLOR, 1, 1);
		Label play = viewer.tLabel;
		key(KeyEvent.VK_SPACE, 0);
		assertEquals("||", play.getText());
		// Reaching frame T and then frame 1 shows that playback wraps around.
		waitFor(() -> stack.getT() == T);
		waitFor(() -> stack.getT() == 1);
		key(KeyEvent.VK_SPACE, 0);
		assertEquals(">", play.getText());
		int paused = stack.getT();
		// While paused, the frame must not change for 400 ms.
		Thread.sleep(400);
		assertEquals(paused, stack.getT());
		mouse(play, MouseEvent.MOUSE_RELEASED);
		assertEquals("||", play.getText());
		// After the loop check box is clicked, playback must stop on the last frame and show ">"
		// again.
		mouse(part("loopCheckBox"), MouseEvent.MOUSE_CLICKED);
		waitFor(() -> ">".equals(play.getText()));
		assertPosition(1, T);
		assertView(1, T, 1, 1);
	}

	@Test
	public void everyModeCanBePickedFromColor() throws Exception
	{
		open(2, CompositeImage.COLOR, 2, 1);
		pick("Composite", CompositeImage.COMPOSITE);
		// In composite mode the view is RGB: channel 1 at z=2 gives 60 in the red byte, and
		// channel 2 gives 80+20=100 in the green byte.
		assertEquals(60 << 16, pixel(1, 2, 1) & 0xffffff);
		assertEquals(100 << 8, pixel(2, 2, 1) & 0xffffff);
		pick("Grayscale", CompositeImage.GRAYSCALE);
		assertView(1, 1, 2, 2);
		assertEquals(0xffffff, viewer.getImagePlus().getProcessor().getLut().getRGB(255) & 0xffffff);
		pick("Color", CompositeImage.COLOR);
		assertView(1, 1, 2, 2);
		assertEquals(0xff0000, viewer.getImagePlus().getProcessor().getLut().getRGB(255) & 0xffffff);
	}

	void pick(String mode, int compositeMode) throws Exception
	{
		Choice choice = viewer.colorChoice;
		onEdt(() ->
		{
			choice.select(mode);
			choice.dispatchEvent(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, mode, ItemEvent.SELECTED));
		});
		// The chosen mode must also be applied to the source hyperstack.
		assertEquals(compositeMode, stack.getCompositeMode());
	}

	@Test
	public void autoEnhancesContrastAndStepsKeepIt() throws Exception
	{
		open(2, CompositeImage.COLOR, 2, 1);
		Button auto = part("autoThresholdButton");
		onEdt(() -> auto.dispatchEvent(new ActionEvent(auto, ActionEvent.ACTION_PERFORMED, "Auto")));
		ImagePlus view = viewer.getImagePlus();
		// The only nonzero pixel value in view is 60, from channel 1 at z=2, so Auto gives a range
		// of 0 to 60. Stepping a plane must keep that range.
		assertEquals(0, view.getDisplayRangeMin(), 0);
		assertEquals(60, view.getDisplayRangeMax(), 0);
		key(KeyEvent.VK_UP, 0);
		assertView(1, 1, 3, 3);
		assertEquals(0, view.getDisplayRangeMin(), 0);
		assertEquals(60, view.getDisplayRangeMax(), 0);
	}

	@Test
	public void closingBringsHyperstackBack() throws Exception
	{
		open(2, CompositeImage.COLOR, 1, 1);
		key(KeyEvent.VK_SPACE, 0);
		// The viewer is closed while playing; the frame must then stay unchanged for 150 ms.
		waitFor(() -> stack.getT() == 2);
		close();
		assertFalse(viewer.isDisplayable());
		assertTrue(stack.getWindow().isVisible());
		assertArrayEquals(new int[] {stack.getID()}, ids());
		int t = stack.getT();
		Thread.sleep(150);
		assertEquals("playing stops with the viewer", t, stack.getT());
	}

	@Test
	public void closingLeavesNoProjectionFromCompositeMode() throws Exception
	{
		// Closing from composite mode must leave the hyperstack as the only image.
		open(2, CompositeImage.COMPOSITE, 1, 1);
		close();
		assertTrue(stack.getWindow().isVisible());
		assertArrayEquals(new int[] {stack.getID()}, ids());
	}
}
