/*
 * Shows a live projection through a hyperstack, in a window that replaces the current image's
 * window. run checks the image, hides its window, and makes a first projection to get an ImagePlus
 * that can be displayed. It hands that image and the source stack to CustomWindow. The scrollbars,
 * arrow keys and play timer move the position, kept mostly in the source stack's own z and t state
 * plus a channel index. Each move calls movePosition, which projects a run of planes starting at
 * the current plane at the current frame and swaps the result into the shown image. Closing the
 * window brings the original back.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.ImageLayout;
import ij.gui.ImageWindow;
import ij.plugin.Duplicator;
import ij.plugin.PlugIn;
import ij.plugin.ZProjector;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.Timer;

public class Hyperstack_Projector implements PlugIn 
{
	 int window1;
	 int window2;
	 /**
	  * Projection depth, the d field: the number of planes projected, counting up from the current
	  * plane. It starts at 1, so the first view shows a single plane.
	  */
	 int totalProjectedSlices;

	 /**
	  * 1-based inclusive plane range of the projection, recomputed by movePosition from the
	  * current plane and the depth.
	  */
	 int startSlice = 1;
	 int lastSlice = 1;
	 int currentSlice = 1;
	 /**
	  * Copied from the source stack in run; they size the t and z scrollbars and bound playback
	  * and the plane range.
	  */
	 int totalTimePoints = 1;
	 int totalPlanes = 1;

	 public ImagePlus imp;
	 public ImagePlus imp1;
	 public ImagePlus imp2;
	 public ImagePlus imp3;
	 public ImagePlus imp4;
	 public ImagePlus imp5;
	 
	 ImageCanvas myCanvas;
	 public ImageWindow myWindow;
	 public ImageWindow myWindow2;
	 ZProjector myProjector;
	
	 boolean keyUp = false;
	 boolean keyDown = false;
	 boolean autoThresholdFrames = false;
	 boolean prevImageNotComposite = false;
	
	double myMagnification = 1;
	double myMin = 1;
	double myMax = 1;
	
	String myName;
	int myX = 1;
	int myY = 1;
	int myW = 1;
	int myH = 1;
	/**
	 * Bounds of the hidden original window, reapplied so the projection window takes its place and
	 * size.
	 */
	Rectangle mySize;
	Rectangle myRect;
	
	Panel panel;
	TextField projectionDepthField;
	
	/**
	 * Display mode of the source at launch; ImagePlus.getCompositeMode gives -1 for a
	 * non-composite image, which skips the composite paths and the color selector.
	 */
	int origDisplayMode = CompositeImage.GRAYSCALE;
	// colorMode: 1 = grayscale, 2 = color, 3 = composite
	int colorMode = 1;
	int previousMode = 1;

	public void run(String arg) 
	{
		// Only a hyperstack is processed; anything else gets a beep and a message.
		imp = WindowManager.getCurrentImage();
		
		if (imp != null && imp.isHyperStack())
		{
			myWindow = imp.getWindow();
	
			// Maps the composite mode to colorMode: COLOR gives 2, COMPOSITE gives 3, and
			// grayscale or a non-composite image leaves 1.
			origDisplayMode = imp.getCompositeMode();
			if(origDisplayMode == CompositeImage.COLOR)
			{				
				colorMode = 2;
			}
			else if(origDisplayMode == CompositeImage.COMPOSITE)
			{
				colorMode = 3;	
			}
			
			mySize = myWindow.getBounds();
	
			totalProjectedSlices = 1; 
			// The original window is hidden and unregistered so the projection window stands in
			// for it; windowClosing undoes both steps.
			myWindow.setVisible(false);
			WindowManager.removeWindow(myWindow);
	
			myName = imp.getTitle();
	
			totalTimePoints = imp.getNFrames();
			totalPlanes = imp.getNSlices();
	
			// The first range is the current plane and the next one, clamped, so at plane 10 of 10
			// it becomes 10 to 10. CustomWindow's constructor redraws through movePosition, so
			// this projection mainly supplies the ImagePlus and window.
			startSlice = imp.getZ();
			lastSlice = startSlice + totalProjectedSlices;
			if (lastSlice > totalPlanes)
			{
				lastSlice = totalPlanes;
			}
	
			// A composite image's projection is made one plain plane, which each mode's projection can
			// replace: all channels flattened to RGB in Composite mode, one channel in the other modes.
			if(origDisplayMode != -1)
			{
				IJ.run(imp, "Z Project...", "start="+ startSlice + " stop=" + lastSlice + "  projection=[Max Intensity]");
				// The Z Project result is captured before the next command opens another image, so
				// it can be disposed once imp3 has been derived from it.
				Window main = WindowManager.getCurrentWindow();   
				imp1 = WindowManager.getCurrentImage();
				IJ.run(imp1, colorMode == 3 ? "Stack to RGB" : "Duplicate...", "channels=1");				
				imp3 = WindowManager.getCurrentImage();		
				main.dispose();
				WindowManager.removeWindow(main);
				previousMode = colorMode;
			}
			else
			{
				IJ.run(imp, "Z Project...", "start="+ startSlice + " stop=" + lastSlice + "  projection=[Max Intensity]");
				imp3 = WindowManager.getCurrentImage();
				previousMode = colorMode;
			}

			
			myWindow2 = imp3.getWindow();
							
			myProjector = new ZProjector();
			myWindow2.setImage(imp3);
			// Copies the original canvas zoom so the projection opens at the same magnification.
			myMagnification = imp.getCanvas().getMagnification();
						
			imp3.getCanvas().setMagnification(myMagnification);
			imp3.updateAndDraw();
			
			myCanvas = myWindow2.getCanvas();
			myWindow2.setBounds(mySize);
	
			if(autoThresholdFrames)
			{
				IJ.run(imp3, "Enhance Contrast", "saturated=0.35");
			}
	
			// The source stack goes in separately: the window reads and moves its position, while
			// imp3 only shows the result.
			CustomCanvas canvas = new CustomCanvas(imp3);
			new CustomWindow(imp3, canvas,imp);
			canvas.requestFocus();
		}
		else
		{
			IJ.beep();
			IJ.showMessage("This plugin requires a HyperStack.");
		}
	}

	/**
	 * Plain ImageCanvas; CustomWindow attaches its own mouse, focus and key listeners to it.
	 */
	class CustomCanvas extends ImageCanvas 
	{	
		CustomCanvas(ImagePlus imp) 
		{
			super(imp);	
		}
	}

	/**
	 * Projection window. It owns the controls and per-channel copies of the stack, and turns every
	 * navigation event into a position change followed by movePosition.
	 */
	class CustomWindow extends ImageWindow implements ActionListener, WindowListener, KeyListener, MouseListener, AdjustmentListener, FocusListener, ItemListener 
	{	
		private Button autoThresholdButton;
		private Scrollbar MyScrollBar;
		private Scrollbar MyScrollBar2;
		private Scrollbar MyScrollBar3;

		public Label planeLabel, timeLabel, loopLabel;
		public Label tLabel;
		
		public Panel MyPanel;
		
		public ImagePlus myTempImp;
		public ImageProcessor myTempImpProcessor;
		
		public boolean playingFrames = false;
		private Checkbox loopCheckBox;		
		public Choice colorChoice;
		
		/**
		 * Mirrors the loop checkbox, both starting true, and flips on each mouse click on the box.
		 * When false, playback stops at the last frame instead of wrapping.
		 */
		public boolean loopPlayBack = true;
				
		public Object mousePressedObject;
		
		private Timer myTimer, myPressTimer;
		public int myCounter = 0;
		/**
		 * Cache the stack's t and z for the labels and the playback test; movePosition refreshes
		 * them from stackImp.
		 */
		public int timePoint = 1;
		public int focalPlane = 1;
		
		/**
		 * 1-based; selects channelImp[currentChannel-1] for single-channel projections.
		 */
		public int currentChannel = 1;
		public int totalChannels = 1;
				
		ImagePlus myImp, stackImp;
		/**
		 * One single-channel hyperstack per channel with every plane and frame, indexed by channel
		 * minus 1.
		 */
		ImagePlus[] channelImp;
		
		CustomWindow(ImagePlus myImp, ImageCanvas canvas, ImagePlus stackImp) 
		{
			super(myImp, canvas);
			this.myImp = myImp;
			this.stackImp = stackImp;
			
			// ImageJ's own key handler is detached from the canvas and window so arrow keys and
			// space reach keyPressed instead.
			canvas.removeKeyListener(IJ.getInstance());
			myWindow2.removeKeyListener(IJ.getInstance());
			myWindow2.addKeyListener(this);
							
			canvas.addMouseListener(this);
			canvas.addFocusListener(this);
			canvas.addKeyListener(this);
			
			// Swaps the window listener so closing runs windowClosing and restores the original
			// window.
			myWindow2.removeWindowListener(IJ.getInstance());
			myWindow2.addWindowListener(this);
			myWindow2.setBounds(mySize);
			totalChannels = stackImp.getNChannels(); 
			channelImp = new ImagePlus[totalChannels];
			addPanel();
			Duplicator dup = new Duplicator();
			// Each channel is copied once here. For 3 channels, channelImp[0..2] hold channels
			// 1..3, and movePosition only sets the frame before projecting.
			for(int y=0; y<totalChannels; y++)
			{
				channelImp[y] = dup.run(stackImp,y+1,y+1,1,stackImp.getNSlices(),1,stackImp.getNFrames());
			}		
		
			// First real draw, replacing the placeholder projection from run.
			movePosition();
					
		}

		void addPanel() 
		{
			BorderLayout layout = new BorderLayout();		    
		    new ImageLayout(ic);
		    setLayout(layout);
		    
			Panel panel = new Panel();
			// The canvas sits in its own panel at the center; all controls stack below it in the
			// south.
			panel.add(ic);
		    setLayout(layout);
				    
		    MyPanel = new Panel();
				String planeText = "z: " + focalPlane + "     ";	
			planeLabel = new Label(planeText, Label.LEFT);
			MyPanel.add(planeLabel);
			planeLabel.addMouseListener(this);			
			
				String timeText = "t: " + timePoint+"      ";	
			timeLabel = new Label(timeText, Label.LEFT);
			MyPanel.add(timeLabel);		
			
				Label label = new Label("d: ", Label.RIGHT);
				MyPanel.add(label);
					String num = "" + totalProjectedSlices;
			projectionDepthField = new TextField(num, 5);
		    projectionDepthField.addActionListener(this);
			projectionDepthField.addFocusListener(this);
			MyPanel.add(projectionDepthField);		
			
			loopCheckBox = new Checkbox("loop:", true);
			MyPanel.add(loopCheckBox);	
			loopCheckBox.addMouseListener(this);
			
			autoThresholdButton = new Button("Auto");
			autoThresholdButton.addActionListener(this);
			MyPanel.add(autoThresholdButton);
				
			
			// The color selector exists only for composite sources, because itemStateChanged casts
			// stackImp to CompositeImage.
			if(origDisplayMode != -1)
			{
				colorChoice = new Choice();
				colorChoice.add("Grayscale");
				colorChoice.add("Color");
				colorChoice.add("Composite");	
				MyPanel.add(colorChoice);
				colorChoice.addItemListener(this);	
							
				if(colorMode == 2)
				{
					colorChoice.select("Color");
				}
				else if(colorMode == 3)
				{
					colorChoice.select("Composite");
				}
			}
	 		
			Panel cPanel = new Panel();
			cPanel.setLayout(new BorderLayout(2, 0));
			Panel tPanel = new Panel();
			tPanel.setLayout(new BorderLayout(2, 0));
			Panel zPanel = new Panel();
			zPanel.setLayout(new BorderLayout(2, 0));
			
			// With a visible amount of 1, an AWT scrollbar's highest value is maximum minus 1.
			// Setting the maximum to count+1 gives values 1..count, so 4 channels give a maximum
			// of 5 and values 1 to 4.
			MyScrollBar3 = new Scrollbar(Scrollbar.HORIZONTAL, 1, 1, 1, 100);
			MyScrollBar3.addAdjustmentListener(this);
			MyScrollBar3.addMouseListener(this);		
			MyScrollBar3.setUnitIncrement(1);
			MyScrollBar3.setBlockIncrement(1);
			MyScrollBar3.setMaximum(stackImp.getNChannels()+1);
	
			// The scrollbars refuse focus so keystrokes keep going to the canvas key listener.
			MyScrollBar3.setFocusable(false);
			cPanel.add(new Label(" c", Label.RIGHT), BorderLayout.WEST);
			cPanel.add(MyScrollBar3, BorderLayout.CENTER);
					
			MyScrollBar = new Scrollbar(Scrollbar.HORIZONTAL, 1, 1, 1, 100);
			MyScrollBar.addAdjustmentListener(this);
			MyScrollBar.addMouseListener(this);		
			MyScrollBar.setUnitIncrement(1);
			MyScrollBar.setBlockIncrement(1);
			MyScrollBar.setMaximum(totalTimePoints+1);
	
			MyScrollBar.setFocusable(false);
			tPanel.add(MyScrollBar, BorderLayout.CENTER);
			zPanel.add(new Label(" z", Label.RIGHT), BorderLayout.WEST);
			
			MyScrollBar2 = new Scrollbar(Scrollbar.HORIZONTAL, 1, 1, 1, 100);
			MyScrollBar2.addAdjustmentListener(this);
			MyScrollBar2.addMouseListener(this);		
			MyScrollBar2.setUnitIncrement(1);
			MyScrollBar2.setBlockIncrement(1);
			MyScrollBar2.setMaximum(totalPlanes+1);
	
			MyScrollBar2.setFocusable(false);
			zPanel.add(MyScrollBar2, BorderLayout.CENTER);
			
			tLabel= new Label(" >", Label.RIGHT);
			tPanel.add(tLabel, BorderLayout.WEST);	
			tLabel.addMouseListener(this);
					
			Panel sPanels1 = new Panel();
			sPanels1.setLayout(new BorderLayout(0, 2));	
		
			// The c bar is added only when there is more than one channel.
			if(stackImp.getNChannels() > 1) sPanels1.add(cPanel, BorderLayout.NORTH);
			sPanels1.add(zPanel, BorderLayout.SOUTH);
			
			Panel sPanels2 = new Panel();
			sPanels2.setLayout(new BorderLayout(0, 2));	
		
			sPanels2.add(sPanels1, BorderLayout.NORTH);
			sPanels2.add(tPanel, BorderLayout.SOUTH);
			
			Panel newPanel = new Panel();
			newPanel.setLayout(new BorderLayout(0, 2));	
		
			newPanel.add(sPanels2, BorderLayout.NORTH);
			newPanel.add(MyPanel, BorderLayout.SOUTH);
						
			setLayout(layout);
			add(newPanel, BorderLayout.SOUTH);		
	
			add(panel, BorderLayout.CENTER);
			
			pack();
		}
		
		/**
		 * Rebuilds the shown image for the current channel, plane, frame and depth, and syncs
		 * labels and scrollbars to the stack's position.
		 */
		void movePosition()
		{
			ImagePlus imp2;
			myMagnification = myImp.getCanvas().getMagnification();

			myRect = myImp.getCanvas().getSrcRect();

			timePoint = stackImp.getT();
			focalPlane = stackImp.getZ(); 
			
			timeLabel.setText("t: " + timePoint+"     ");
			MyScrollBar.setValue(timePoint);
			
			planeLabel.setText("z: " + focalPlane+"     ");
			MyScrollBar2.setValue(focalPlane);
			
			// The projection runs forward from the current plane. At z 8 with depth 5 in a
			// 10-plane stack, lastSlice is 12, clamped to 10, so planes 8 to 10 are projected.
			startSlice = stackImp.getSlice();
			
			// The range is read from the image on screen before its processor is replaced, so the
			// user's contrast carries over to the new projection.
			double min = myImp.getDisplayRangeMin();
			double max = myImp.getDisplayRangeMax();

			lastSlice = startSlice + totalProjectedSlices-1;
			
			if(lastSlice > totalPlanes)
			{
				lastSlice = totalPlanes;
			}
			
			// The channel copy has its own t position, so it is moved to the stack's frame before
			// projecting.
			channelImp[currentChannel-1].setT(timePoint);
		
			if(colorMode != 3)
			{
				myProjector.setImage(channelImp[currentChannel-1]);
				myProjector.setStartSlice(startSlice);
				myProjector.setStopSlice(lastSlice);
			
				// false projects only the frame at the image's current t position.
				myProjector.doHyperStackProjection(false);
				
				imp2 = myProjector.getProjection();
	
				if(imp2 == null) IJ.log("Couldn't create ImagePlus from projection...");
							
				// Grayscale applies the Grays LUT; Color mode keeps the LUT the channel copy
				// carries.
				if(colorMode == 1) IJ.run(imp2, "Grays", "");
				imp2.setDisplayRange(min,max);

				// Records that a single-channel image was shown, for the composite branch's range
				// choice.
				prevImageNotComposite = true;
			}
			else
			{
				myProjector.setImage(stackImp);
				myProjector.setStartSlice(startSlice);
				myProjector.setStopSlice(lastSlice);
			
				myProjector.doHyperStackProjection(false);
				
				ImagePlus imp1 = myProjector.getProjection();	
				
				if(imp1 == null) IJ.log("Couldn't create ImagePlus from projection...");
							
				// flatten renders all channels through their LUTs into one RGB image.
				imp2 = imp1.flatten();
				
				if(prevImageNotComposite)//Fix the display range of the image if the projection mode has been changed.
				{
					// The range of a single-channel projection may not suit 8-bit RGB data, so
					// 0..255 is used once after the switch; later moves keep the shown range.
					imp2.setDisplayRange(0,255);
					prevImageNotComposite = false;
				}
				else
				{
					imp2.setDisplayRange(min,max);	
				}
				
			}

			ImageProcessor ip = imp2.getProcessor();

			// Swaps the new pixels into the shown ImagePlus, so the same window and canvas stay on
			// screen.
			myImp.setProcessor(ip);
		}

		/**
		 * Plane steps stop at 1 and at the slice count without wrapping; each step redraws.
		 */
		public void prevPlane() 
		{ 
			int stkSlice = stackImp.getZ();
			if(stackImp.getZ() == 1) return;
			stackImp.setZ(stkSlice-1);	
			movePosition();
		} 	
	
		public void nextPlane()
		{
			int stkSlice = stackImp.getZ();
			if(stackImp.getZ() == stackImp.getNSlices()) return;
			stackImp.setZ(stkSlice+1);	
			movePosition();
		}	
		
		/**
		 * Jumps go straight to the last or first plane.
		 */
		public void lastPlane()
		{
			int stkSlice = stackImp.getNSlices();
			stackImp.setZ(stkSlice);
			movePosition();
		}	
		
		public void firstPlane()
		{
			stackImp.setZ(1);		
			movePosition();
	
		} 
	
		/**
		 * Time steps stop at the last frame; the play timer handles wrapping itself.
		 */
		public void nextTime()
		{
			int stkFrame = stackImp.getT();
			if(stackImp.getT() == stackImp.getNFrames()) return;
			
			stackImp.setT(stkFrame+1);
			movePosition();
		}	
		
		public void prevTime()
		{
			int stkFrame = stackImp.getT();
			if(stackImp.getT() == 1) return;
			
			stackImp.setT(stkFrame-1);
			movePosition();
		}	
		
		public void firstTime()
		{
			stackImp.setT(1);	
			movePosition();
		}	
	
		public void lastTime()
		{
			int stkFrame = stackImp.getNFrames();
			stackImp.setT(stkFrame);
			movePosition();
		}
		
		/**
		 * module picks the axis: 1 time, 2 plane, 3 channel. A channel change only updates
		 * currentChannel, not the stack's c position.
		 */
		void slideMovie(int position, int module)
		{
			if(module==1)
			{
				timePoint = position;
				timeLabel.setText("t: " + timePoint+"     ");
				stackImp.setT(timePoint);
				movePosition();
			}	
			else if(module==2)
			{
				focalPlane = position;
				planeLabel.setText("z: " + focalPlane+"     ");
				stackImp.setZ(focalPlane);
				movePosition();
			}			
			else if(module==3)
			{
				currentChannel = position;
				movePosition();
			}			
		}
			
		/**
		 * The first call creates and starts the timer; later calls toggle it between stopped and
		 * restarted.
		 */
		void playMovie()
		{			
			if(myTimer == null) 
			{
				// A 100 ms Swing timer, about ten frames a second, firing on the event thread like
				// the other handlers. At the last frame it wraps to frame 1 when looping, else
				// stops and resets the play label.
				myTimer = new Timer(100, new ActionListener() 
				{
					public void actionPerformed(ActionEvent evt) 
					{
						if(timePoint < totalTimePoints)	
						{	
							nextTime();
							
						}
						else if(loopPlayBack)
						{
							firstTime();
							
						}
						else if(myTimer.isRunning())
						{	

							tLabel.setText(">");
							myTimer.stop();
						}
						
					}
				});
				
				tLabel.setText("||");
		    	myTimer.start();

			}
			else
			{		
				if (myTimer.isRunning()) 
					myTimer.stop(); 
				else
					myTimer.restart();		
			}
		}

		/**
		 * Space toggles playback. Up and Down step planes, with Shift jumping to the first or last
		 * plane. Left and Right step frames, with Shift jumping to the ends and Alt changing
		 * channel.
		 */
		public void keyPressed(KeyEvent e) 
		{			

		
			keyDown = true;	
			
			int keyCode = e.getKeyCode();
			int flags = e.getModifiers();
			
			switch(keyCode) 
			{
				case KeyEvent.VK_SPACE:
									
					if(tLabel.getText() == ">")
				    	tLabel.setText("||");
					else
					    tLabel.setText(">");
					
			    	playMovie();	    	
			   	break;
				
				case KeyEvent.VK_UP:
				 
				 	// Modifiers are compared exactly, so Shift+Up alone jumps to the first
				 	// plane; any other combination steps one plane.
				 	if(flags == KeyEvent.SHIFT_MASK)
						firstPlane();
					else
						nextPlane();
			    	break;
				
				case KeyEvent.VK_DOWN:   
				 
				 	if(flags == KeyEvent.SHIFT_MASK)
						lastPlane(); 
					else
						prevPlane();
					break;
				
				case KeyEvent.VK_LEFT:   
				 
				 	if(flags == KeyEvent.SHIFT_MASK)
						firstTime();   
					else if(flags == KeyEvent.ALT_MASK)
					{
						
						// The channel stays within 1..totalChannels, and the c scrollbar is moved
						// to match afterward.
						if(currentChannel > 1)
						{
							currentChannel--;
							movePosition();
							MyScrollBar3.setValue(currentChannel);
						}
					}
					else
						prevTime();          
			    	break;
				
				case KeyEvent.VK_RIGHT:						
									
				 	if(flags == KeyEvent.SHIFT_MASK)
						lastTime();
					else if(flags == KeyEvent.ALT_MASK)
					{
						if(currentChannel < totalChannels)
						{
							currentChannel++;
							movePosition();
							MyScrollBar3.setValue(currentChannel);
						}
					}
					else
						nextTime();   
			    	break;
			}
		}
		public void keyReleased(KeyEvent e)
		{
			keyUp = true;	
		}
		
		public void keyTyped(KeyEvent e) 
		{
		}
		
		/**
		 * Stops playback before disposing so no tick redraws a closed window, then re-shows and
		 * re-registers the original window hidden in run.
		 */
		public void windowClosing(WindowEvent e)
		{
			if(myTimer != null) myTimer.stop();
		    Window w = e.getWindow();
			WindowManager.removeWindow(w);	
			w.dispose();	
			
		 	myWindow.setVisible(true);
			WindowManager.addWindow(myWindow);
		}
		
		public void windowClosed(WindowEvent e)
		{
		}
			
		public void windowOpened(WindowEvent e)
		{
		}
		
		public void windowDeactivated(WindowEvent e)
		{
		}
				
		public void windowActivated(WindowEvent e)
		{
		} 
		  
		public void windowIconified(WindowEvent e)
		{
		} 
		
		public void windowDeiconified(WindowEvent e)
		{
		} 
		
		public void mouseMoved(MouseEvent e)
		{
		} 
		
		public void mouseDragged(MouseEvent e)
		{
		}

		public void mousePressed(MouseEvent e)
		{
		}
		
		/**
		 * On release, the scrollbar's final value is applied again and redrawn. The c bar also
		 * moves the stack's channel, unlike slideMovie.
		 */
		public void mouseReleased(MouseEvent e)
		{			
			Object source = e.getSource();					

			if(source == MyScrollBar)
			{
				stackImp.setT(MyScrollBar.getValue());
				movePosition();			
			}
			else if(source == MyScrollBar2)
			{
				stackImp.setZ(MyScrollBar2.getValue());
				movePosition();
			}
			else if(source == MyScrollBar3)
			{
				stackImp.setC(MyScrollBar3.getValue());
				currentChannel = MyScrollBar3.getValue();
				movePosition();
			}
			else if(source == tLabel)
			{				
				if(tLabel.getText() == ">")
				    tLabel.setText("||");
				else
				    tLabel.setText(">");
				
				playMovie();
			}
		}
		
		public void mouseEntered(MouseEvent e) 
		{
			
		}
		 
		public void mouseExited(MouseEvent e) 
		{
			
		}
		 
		public void mouseClicked(MouseEvent e) 
		{
			// Each click on the checkbox flips loopPlayBack so the flag follows the box's state.
			if(e.getSource() == loopCheckBox)
			{
				loopPlayBack = !loopPlayBack;		
			}
		}
		/**
		 * Fires while dragging or stepping a bar, then returns focus to the canvas so the keys
		 * keep working.
		 */
		public void adjustmentValueChanged(AdjustmentEvent e) 
		{
			Object source=e.getSource();
			
			if(source == MyScrollBar) 
			{
				slideMovie(e.getAdjustable().getValue(),1);
			}
			if(source == MyScrollBar2) 
			{
				slideMovie(e.getAdjustable().getValue(),2);
			}
			if(source == MyScrollBar3) 
			{
				slideMovie(e.getAdjustable().getValue(),3);
			}
			ic.requestFocus();	
		}

	
		public void actionPerformed(ActionEvent ev)
		{
			Object source = ev.getSource();	
			if(source == autoThresholdButton)
			{
				// Auto runs Enhance Contrast with 0.35% saturation on whichever image
				// WindowManager reports as current.
				IJ.run(WindowManager.getCurrentImage(), "Enhance Contrast", "saturated=0.35");		
				
			 	ic.requestFocus();
			}
			else if(source == projectionDepthField)
			{
				// The depth is parsed and clamped to 1..nSlices: 0 or a negative value becomes 1,
				// and 50 in a 20-plane stack becomes 20, with the field rewritten to the clamped
				// value.
				int depth = 0;
				boolean parsable = true;
				
				if(parsable)
				{		
					try
					{
						// Non-numeric input restores the current depth.
						depth = Integer.parseInt(projectionDepthField.getText());	
					}
					catch (NumberFormatException e) 
					{
		
						parsable = false;
					}
				}
		
				if(!parsable)
				{
					ic.requestFocus();	
					projectionDepthField.setText(""+totalProjectedSlices);
					return;
				}
		
				if(depth < 1) 
				{
					projectionDepthField.setText("1");
					ic.requestFocus();		
					depth = 1;
				}
				else if(depth > stackImp.getNSlices()) 
				{
					projectionDepthField.setText(""+stackImp.getNSlices());
					depth = stackImp.getNSlices();
				}
		
				totalProjectedSlices = depth;	
				movePosition();
				// Focus returns to the canvas so the arrow keys drive navigation again.
				imp3.getCanvas().requestFocusInWindow();
				ic.requestFocus();	
		
			}
		} 
		
		public void focusGained(FocusEvent e) {
		}
		
		public void focusLost(FocusEvent e) {
		}
		
		/**
		 * The cast relies on colorChoice existing only when origDisplayMode isn't -1. The mode is
		 * set on the hidden source stack, colorMode is updated, and the view is redrawn and
		 * auto-contrasted.
		 */
		public void itemStateChanged(ItemEvent e)
		{
			if(colorChoice.getSelectedItem() == "Color")
			{	
				((CompositeImage)stackImp).setMode(CompositeImage.COLOR);
				colorMode = 2;
				movePosition();
				IJ.run(WindowManager.getCurrentImage(), "Enhance Contrast", "saturated=0.35");
			}
			else if(colorChoice.getSelectedItem() == "Grayscale")
			{	
				((CompositeImage)stackImp).setMode(CompositeImage.GRAYSCALE);
				colorMode = 1;
				movePosition();
				IJ.run(WindowManager.getCurrentImage(), "Enhance Contrast", "saturated=0.35");
			}
			else if(colorChoice.getSelectedItem() == "Composite")
			{	
				((CompositeImage)stackImp).setMode(CompositeImage.COMPOSITE);
				colorMode = 3;
				movePosition();
				// In Composite mode, contrast is applied to the source stack, whose channel
				// settings flatten renders, rather than to the shown RGB image.
				IJ.run(stackImp, "Enhance Contrast", "saturated=0.35");
			}
			ic.requestFocus();
		} 
	}
}
