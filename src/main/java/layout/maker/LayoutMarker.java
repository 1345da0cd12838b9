package layout.maker;

/**
 * Marker interface implemented by list presenters; it has no members.
 * */
public interface LayoutMarker {

}
