/*
 * Holds one shop order, meaning the client contact and address data, order bookkeeping such as
 * number, date, status, file, price and size, plus a product and user-defined properties, and
 * moves it through the Serial stream format. writeTo emits a named complex object "ORDER" as
 * key/value pairs, and readFrom consumes those pairs until the closing brace, so the two must stay
 * in step on keys and boxed value types. The copy constructor builds a new order from an existing
 * one's client data for reuse. The shipping mode is fixed at email delivery, because its setter
 * ignores its argument.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

/**
 * Implements Serial through writeTo/readFrom, and readFrom fills this instance and returns it
 * rather than creating a new object.
 */
public class IServerOrder implements Serial {

    // shipping type

    public static final int SHIPPING_EMAIL = 1;
    /**
     * Delivery mode codes. Only SHIPPING_EMAIL can ever be held, since the field starts with it
     * and setShipping does nothing.
     */
    public static final int SHIPPING_MAIL = 2;

    // language

    public static final int LANGUAGE_EN = 1;
    /**
     * Client language codes stored in language; nothing in this class checks that a set value is
     * one of them.
     */
    public static final int LANGUAGE_DE = 2;
    public static final int LANGUAGE_FR = 3;
    public static final int LANGUAGE_IT = 4;
    public static final int LANGUAGE_ES = 5;

    // privates

    private int language; // client language id

    /**
     * orderno, date, status, file, price, currency and size have no initializer, so the numbers
     * start at zero and the strings at null until set.
     */
    private long orderno; // order number

    private long date;    // submission date

    private String status;  // order status

    private String file; // path to order file

    private double price;    // order price

    private String currency;    // order currency

    private long size;    // factured size

    // client indentification

    private String name1 = "";
    private String name2 = "";
    private String adr1 = "";
    private String adr2 = "";
    private String zip = "";
    private String city = "";
    private String country = "";
    private String tel = "";
    private String fax = "";
    private String remark = "";
    private String time = "";
    private String user = "";
    private String email = "";
    private String server = "";

    /**
     * Starts as email and stays so, because no code path assigns any other value.
     */
    private int shipping = SHIPPING_EMAIL; // delivery mode

    /**
     * Must be non-null for orderInfoIsComplete to pass.
     */
    private IServerProduct product = null; // order product

    private IServerUser userdef = null; // user defined properties

    // ctor

    public IServerOrder() {

    }

    // copy ctor, user defined properties are reset

    public IServerOrder(IServerOrder o) {

        // Only client identification, shipping and product are carried over, and orderno, date,
        // status, file, price, currency, size and language keep their defaults.
        name1 = o.name1;
        name2 = o.name2;
        adr1 = o.adr1;
        adr2 = o.adr2;
        zip = o.zip;
        city = o.city;
        country = o.country;
        tel = o.tel;
        fax = o.fax;
        remark = o.remark;
        time = o.time;
        user = o.user;
        email = o.email;
        server = o.server;

        shipping = o.shipping;
        // Passes the source product to the IServerProduct constructor, so the source order is
        // expected to have a product.
        product = new IServerProduct(o.product);
        // Gives the copy a fresh IServerUser, so it does not share the source's user-defined
        // properties.
        userdef = new IServerUser();

    }

    // check that the order info is complete

    public boolean orderInfoIsComplete() {
        // Each required field is trimmed before the check, so a value of only spaces counts as
        // missing, and a null set through a setter makes trim throw NullPointerException.
        if (name1.trim().compareTo("") == 0) return false;
        if (adr1.trim().compareTo("") == 0) return false;
        if (zip.trim().compareTo("") == 0) return false;
        if (city.trim().compareTo("") == 0) return false;
        if (tel.trim().compareTo("") == 0) return false;
        if (email.trim().compareTo("") == 0) return false;
        // name2, adr2, country and fax are optional and not checked here.
        if (product == null) return false;
        return true;
    }

    // short description

    public String toString() {
        // Used for logs and display, e.g. "order(" + product + "/1)" for an email order.
        return "order(" + product + "/" + shipping + ")";
    }


    // set client language

    public void setLanguage(int language) {
        this.language = language;
    }

    // get client language

    public int getLanguage() {
        return language;
    }

    // shipping mode is not changeable

    public void setShipping(int shipping) {
    }

    // get given shipping mode

    public int getShipping() {
        // Always SHIPPING_EMAIL, given the constant setter.
        return shipping;
    }

    // client name

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName1() {
        return name1;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getName2() {
        return name2;
    }

    // client address

    public void setAdr1(String adr1) {
        this.adr1 = adr1;
    }

    public String getAdr1() {
        return adr1;
    }

    public void setAdr2(String adr2) {
        this.adr2 = adr2;
    }

    public String getAdr2() {
        return adr2;
    }

    public void setZIP(String zip) {
        this.zip = zip;
    }

    public String getZIP() {
        return zip;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    // client comiunication info

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getTel() {
        return tel;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getFax() {
        return fax;
    }

    // client remarks about the order

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }

    // remark about delivery time constrains

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    // user name

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    // client mail adress

    public void setEMail(String email) {
        this.email = email;
    }

    public String getEMail() {
        return email;
    }

    // server

    public void setServer(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }

    // order number

    public void setOrderNo(long orderno) {
        this.orderno = orderno;
    }

    public long getOrderNo() {
        return orderno;
    }

    // order date

    public void setDate(long date) {
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    // order status

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    // order file

    public void setFile(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    // order factured size

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    // order price

    public void setPrice(double price) {
        this.price = price;
    }

    public double getPrice() {
        return price;
    }

    // order currency

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        // Maps an unset (null) currency to "" so writeTo and callers get a string; status and file
        // get no such mapping.
        if (currency != null) return currency;
        else return "";
    }

    // order's product (format)

    public void setProduct(IServerProduct product) {
        this.product = product;
    }

    public IServerProduct getProduct() {
        return product;
    }

    // order's user definable properties

    public void setUserDef(IServerUser userdef) {
        this.userdef = userdef;
    }

    public IServerUser getUserDef() {
        return userdef;
    }

    // display to stdio

    public void display() {
        // Debug dump to standard output that skips the bookkeeping fields such as orderno, date,
        // price and size.
        System.out.println("order");
        System.out.println("   language: " + language);
        System.out.println("   name1: " + name1);
        System.out.println("   name2: " + name2);
        System.out.println("   adr1: " + adr1);
        System.out.println("   adr2: " + adr2);
        System.out.println("   zip: " + zip);
        System.out.println("   city: " + city);
        System.out.println("   country: " + country);
        System.out.println("   tel: " + tel);
        System.out.println("   fax: " + fax);
        System.out.println("   remark: " + remark);
        System.out.println("   time: " + time);
        System.out.println("   user: " + user);
        System.out.println("   email: " + email);
        System.out.println("   server: " + server);
        System.out.println("   product: " + product);
        System.out.println("   userdef: " + userdef);
        System.out.println("   shipping: " + new Integer(shipping).toString());
        System.out.println("end_order");
    }

    // write to serial

    public void writeTo(SerialOutputStream o) {
        // The key names and boxed types written here are exactly what readFrom matches, so
        // renaming a key or changing a type must be done in both methods.
        o.openComplexObject("ORDER");
        // The long order number is written as an Integer, and readFrom reads it back with an
        // Integer cast.
        o.write2("orderno", new Integer((int) getOrderNo()));
        o.write2("language", new Integer(getLanguage()));
        // The date is also written as an Integer, matching the Integer cast in readFrom.
        o.write2("date", new Integer((int) getDate()));
        o.write2("status", getStatus());
        o.write2("file", getFile());
        o.write2("price", new Double(getPrice()));
        o.write2("currency", getCurrency());
        o.write2("size", new Long(getSize()));
        o.write2("name1", getName1());
        o.write2("name2", getName2());
        o.write2("adr1", getAdr1());
        o.write2("adr2", getAdr2());
        o.write2("zip", getZIP());
        o.write2("city", getCity());
        o.write2("country", getCountry());
        o.write2("tel", getTel());
        o.write2("fax", getFax());
        o.write2("remark", getRemark());
        o.write2("time", getTime());
        o.write2("user", getUser());
        o.write2("email", getEMail());
        o.write2("shipping", new Integer(getShipping()));
        o.write2("server", getServer());
        // Product and userdef are written as nested values that the stream serializes, so they may
        // be null as in a fresh order.
        o.write2("product", getProduct());
        o.write2("userdef", getUserDef());
        o.closeComplexObject();
    }

    // read from serial, unknown tokens are skipped

    public Object readFrom(SerialInputStream i) {
        String t;
        // Reads key tokens until the stream ends (null) or the closing "}" of this object is seen.
        while ((t = i.readNextToken()) != null) {
            if (t.compareTo("}") == 0) break;
            // Each known key is followed by exactly one value read with a cast to the type writeTo
            // used, so a mismatched type throws ClassCastException. The shipping value is read to
            // keep the stream in step but is dropped by setShipping, and any unknown key still
            // consumes one value so the next token is again a key.
            if (t.compareTo("orderno") == 0) setOrderNo(((Integer) i.read()).intValue());
            else if (t.compareTo("language") == 0) setLanguage(((Integer) i.read()));
            else if (t.compareTo("date") == 0) setDate(((Integer) i.read()).intValue());
            else if (t.compareTo("status") == 0) setStatus((String) i.read());
            else if (t.compareTo("file") == 0) setFile((String) i.read());
            else if (t.compareTo("price") == 0) setPrice(((Double) i.read()).doubleValue());
            else if (t.compareTo("currency") == 0) setCurrency((String) i.read());
            else if (t.compareTo("size") == 0) setSize(((Long) i.read()).longValue());
            else if (t.compareTo("name1") == 0) setName1((String) i.read());
            else if (t.compareTo("name2") == 0) setName2((String) i.read());
            else if (t.compareTo("adr1") == 0) setAdr1((String) i.read());
            else if (t.compareTo("adr2") == 0) setAdr2((String) i.read());
            else if (t.compareTo("zip") == 0) setZIP((String) i.read());
            else if (t.compareTo("city") == 0) setCity((String) i.read());
            else if (t.compareTo("country") == 0) setCountry((String) i.read());
            else if (t.compareTo("tel") == 0) setTel((String) i.read());
            else if (t.compareTo("fax") == 0) setFax((String) i.read());
            else if (t.compareTo("remark") == 0) setRemark((String) i.read());
            else if (t.compareTo("time") == 0) setTime((String) i.read());
            else if (t.compareTo("user") == 0) setUser((String) i.read());
            else if (t.compareTo("email") == 0) setEMail((String) i.read());
            else if (t.compareTo("shipping") == 0) setShipping(((Integer) i.read()).intValue());
            else if (t.compareTo("server") == 0) setServer((String) i.read());
            else if (t.compareTo("product") == 0) setProduct((IServerProduct) i.read());
            else if (t.compareTo("userdef") == 0) setUserDef((IServerUser) i.read());
            else i.read();
        }
        // Returns this same instance, now filled from the stream.
        return this;
    }
}
