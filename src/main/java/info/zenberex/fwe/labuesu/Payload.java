package info.zenberex.fwe.labuesu;

public class Payload {
    public String label;
    public String value;
    public String meta;
    public String extra;
}
