// Stand-in for the player runtime: starts one bob1000 on a canvas and is its host and manager.
import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;
import javax.swing.Timer;

//##################################
public class Player extends Canvas
{
	// The scene's folder: the package
	public URL rURL;
	// An unlicensed trial run: no licence type is set
	public boolean tryout = true;
	public int lType;
	// The frame time in ms
	public long ft = System.currentTimeMillis();
	public bob1000 plugin = new bob1000();
	int[] pixels;
	private BufferedImage surface = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
	private PopupMenu popup = new PopupMenu();
	private Vector pictures = new Vector();

	//------------------------------
	public Player(URL scene, boolean async, boolean cache) throws Exception
	{
		pixels = ((DataBufferInt) surface.getRaster().getDataBuffer()).getData();
		setSize(400, 300);
		popup.add("Player");
		add(popup);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
		rURL = new URL(scene, ".");
		plugin.host = plugin.manager = this;
		plugin.tsr = new Rectangle(400, 300);
		plugin.tr().setBounds(plugin.tsr);
		// The stored settings, as the runtime writes them
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String path = scene.getPath();
		out.writeUTF(path.substring(path.lastIndexOf('/') + 1));
		out.writeBoolean(async);
		out.writeBoolean(cache);
		plugin.rd(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		plugin.initScene();
	}

	//------------------------------
	protected void processMouseEvent(MouseEvent e)
	{
		int id = e.getID();
		if (id == MouseEvent.MOUSE_ENTERED || id == MouseEvent.MOUSE_EXITED)
			plugin.mouseEvent(new Event(this, e.getWhen(), id, e.getX(), e.getY(), 0, 0));
		if (e.isPopupTrigger() && popup.isEnabled()) popup.show(this, e.getX(), e.getY());
		super.processMouseEvent(e);
	}

	//------------------------------
	// Key press and release, the system event of kind 3
	protected void processKeyEvent(KeyEvent e)
	{
		int id = e.getID();
		if ((id == KeyEvent.KEY_PRESSED || id == KeyEvent.KEY_RELEASED) && (plugin.sysEv & 8) != 0)
			plugin.handleSysEv(new Event(e, e.getWhen(), id, 0, 0, e.getKeyCode(), 0));
		super.processKeyEvent(e);
	}

	//------------------------------
	public void frame()
	{
		ft = System.currentTimeMillis();
		if ((plugin.sysEv & 1) != 0) plugin.handleSysEv(new Event(this, 0, null));
		setCursor(Cursor.getPredefinedCursor(plugin._c));
		if (plugin.isDirty())
		{
			plugin.renderPrep();
			plugin.ap();
		}
		for (int i = 0; i < pictures.size(); i++) ((bob1) pictures.elementAt(i))._m = false;
	}

	//------------------------------
	// One typed event: ID, ID NUMBER, ID #RRGGBB or ID picture
	public void command(String line)
	{
		String[] words = line.trim().split("\\s+");
		bob sender = null;
		if (words.length > 1 && words[1].startsWith("#"))
		{
			bob14 colour = new bob14();
			colour.color = Integer.parseInt(words[1].substring(1), 16);
			sender = colour;
		}
		else if (words.length > 1 && words[1].equals("picture"))
		{
			bob1 first = new bob1(64, 64), second = new bob1(64, 64);
			pictures.addElement(first);
			pictures.addElement(second);
			sender = new bob1001(first, second);
		}
		else if (words.length > 1)
		{
			bob10 slider = new bob10();
			slider.value = Double.parseDouble(words[1]);
			sender = slider;
		}
		plugin.handleEv(sender, Integer.parseInt(words[0]));
	}

	//------------------------------
	public void paint(Graphics g)
	{
		g.drawImage(surface, 0, 0, null);
	}

	//------------------------------
	public void update(Graphics g)
	{
		// Canvas's own update first clears the canvas to its background colour and then calls
		// paint; calling paint directly skips that clear on every repaint.
		paint(g);
	}

	//------------------------------
	// What bob1000 asks of its host and manager
	public Canvas getCmp()
	{
		return(this);
	}

	public PopupMenu getPopup()
	{
		return(popup);
	}

	public URL getDocumentBase()
	{
		return(rURL);
	}

	public Image getImage(URL url)
	{
		return(Toolkit.getDefaultToolkit().getImage(url));
	}

	public void showDocument(URL url, String frame)
	{
		System.out.println("document " + url + " " + frame);
	}

	public void showStatus(String text)
	{
		System.out.println("status " + text);
	}

	public void showTxt(String text, int time)
	{
		System.out.println("help " + text);
	}

	//------------------------------
	// Player SCENE [ASYNC [CACHE]]
	public static void main(String[] args) throws Exception
	{
		final Player player = new Player(new File(args[0]).toURI().toURL(),
			args.length > 1 && Boolean.parseBoolean(args[1]), args.length > 2 && Boolean.parseBoolean(args[2]));
		Frame frame = new Frame("Player");
		frame.add(player);
		frame.pack();
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// The stop event, kind 2
				if ((player.plugin.sysEv & 4) != 0) player.plugin.handleSysEv(new Event(player, 2, null));
				System.exit(0);
			}
		});
		frame.setVisible(true);
		player.requestFocus();
		new Timer(40, e -> player.frame()).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			final String typed = line;
			if (typed.trim().length() > 0) EventQueue.invokeLater(() -> player.command(typed));
		}
	}
}
