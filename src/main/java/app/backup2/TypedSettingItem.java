/*
 * Extends SettingItem with a target path, an original path and an int kind, each stored and
 * returned exactly as given, with no checks; kind is 0 until it is set.
 */
package app.backup2;

class TypedSettingItem extends SettingItem
{
    private String targetPath;
    private String originalPath;
    private int    kind;
    
    public String getTargetPath()
    {
        return targetPath;
    }
    
    public String getOriginalPath()
    {
        return originalPath;
    }
    
    public int getKind()
    {
        return kind;
    }
    
    public void setTargetPath(String targetPath)
    {
        this.targetPath = targetPath;
    }
    
    public void setOriginalPath(String originalPath)
    {
        this.originalPath = originalPath;
    }
    
    public void setKind(int kind)
    {
        this.kind = kind;
    }
}
