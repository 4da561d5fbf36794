package kd.fi.bcm.spread.domain.view.event;

/**
 * Event passed to IDataChangeListener.onChange; the source is fixed at construction.
 */
public class FilterEvent {
   
	private Object source;
	
    public FilterEvent(Object source) {
        // Rejects a null source up front so getSource never returns null.
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        this.source = source;
    }

    /**
     * The object on which the Event initially occurred.
     *
     * @return The object on which the Event initially occurred.
     */
    public Object getSource() {
        return source;
    }
	
}
