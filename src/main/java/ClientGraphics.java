import java.awt.Color;

//  Description: ClientGraphics is the base of the graphic objects read from
//		 an index: id, colour (an RGB int), alpha, object class, URL,
//		 and the layer and model it was read from.

public abstract class ClientGraphics
  {
  protected int    id;
  private   int    color;
  private   float  alpha;
  private   String oclass = "";
  private   String url 	  = "";
  private   String layer;
  private   String model;

  public abstract void display();

  public void	setId(int id)		{ this.id = id; }
  public int	getId()			{ return id; }

  public void	setColor(int color)	{ this.color = color; }
  public Color	getColor()		{ return new Color(color); }

  public void	setAlpha(float alpha)	{ this.alpha = alpha; }
  public float	getAlpha()		{ return alpha; }

  public void	setOClass(String oclass){ this.oclass = oclass; }
  public String	getOClass()		{ return oclass; }

  public void	setURL(String url)	{ this.url = url; }
  public String	getURL()		{ return url; }

  public void	setLayer(String layer)	{ this.layer = layer; }
  public String	getLayer()		{ return layer; }

  public void	setModel(String model)	{ this.model = model; }
  public String	getModel()		{ return model; }

  }
