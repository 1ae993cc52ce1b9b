package call.free.international.phone.callfree.tools.dao.bean;

/**
 * One SMS rate row, matched by its operator description: the price per outgoing message and the
 * price per incoming one.
 */
public class MsgRate {
    public int version;
    public String description;
    public double price;
    public double insmsper;
}
