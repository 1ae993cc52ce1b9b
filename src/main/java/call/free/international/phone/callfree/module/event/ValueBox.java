/*
 * Event payload with an int flag, a String and an Object; each of overload fills the parts it is
 * not given with -1, an empty string and null.
 */
package call.free.international.phone.callfree.module.event;

/**
 * ValueBox for observe flex messages
 */
public class ValueBox {

    public int flag = -1;
    public String data = "";
    public Object data1 = null;

    /**
     * Gives a box with every part at its default: flag -1, empty data and null data1.
     */
    public static ValueBox Void(){
        return ValueBox.of("");
    }

    public static ValueBox of(int flag){
        return ValueBox.of(flag, "", null);
    }

    public static ValueBox of(String data){
        return ValueBox.of(-1, data, null);
    }

    public static ValueBox of(Object data1){
        return ValueBox.of(-1, "", data1);
    }

    public static ValueBox of(int flag, Object data1){
        return ValueBox.of(flag, "", data1);
    }

    public static ValueBox of(int flag, String data){
        return ValueBox.of(flag, data, null);
    }

    /**
     * All other factories funnel here; a null data argument is stored as null, replacing the
     * empty-string default.
     */
    public static ValueBox of(int flag, String data, Object data1){
        ValueBox vb = new ValueBox();
        vb.flag = flag;
        vb.data = data;
        vb.data1 = data1;
        return vb;
    }
}
