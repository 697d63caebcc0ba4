package app.resource;

public final class ResourceIds {
    /**
     * Raw resource id for the name string; keep it matching resources.
     */
    public static final int micromsgNameRes = 2131820658;
}
