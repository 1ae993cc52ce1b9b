package call.free.international.phone.callfree.tools.dao.bean;

/**
 * A remote broadcast banner from remote config: its text and the time ("yyyy-MM-dd HH:mm")
 * from which it shows.
 */
public class RemoteBCData {
    public String content;
    public String time_point;
}
