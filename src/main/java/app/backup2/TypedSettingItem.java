package app.backup2;

class TypedSettingItem extends SettingItem
{
    private String primaryKey;
    private String label;
    private int    kind;
    
    public String getPrimaryKey()
    {
        return primaryKey;
    }
    
    public String getLabel()
    {
        return label;
    }
    
    public int getKind()
    {
        return kind;
    }
    
    public void setPrimaryKey(String primaryKey)
    {
        this.primaryKey = primaryKey;
    }
    
    public void setLabel(String label)
    {
        this.label = label;
    }
    
    public void setKind(int kind)
    {
        this.kind = kind;
    }
}
