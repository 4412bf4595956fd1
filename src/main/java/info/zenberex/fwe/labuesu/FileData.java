/*
 * Plain holder for one file entry: name, hash, size as text, URL.
 */
package info.zenberex.fwe.labuesu;

public class FileData {
    public String fileName;
    public String hash;
    public String size;
    public String url;
}
