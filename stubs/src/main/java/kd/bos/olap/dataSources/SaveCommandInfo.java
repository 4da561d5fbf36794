// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveCommandInfo extends CommandInfo {
    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();
    private final List<FixedDimension> fixedDimensions = new ArrayList<>();
    private boolean increment;

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(String... dimensions) {
        this.dimensions = new ArrayList<>(Arrays.asList(dimensions));
    }

    /** Keeps the list given (a caller adds to it afterwards). */
    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public void addDimensions(String... dimensions) {
        this.dimensions.addAll(Arrays.asList(dimensions));
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(String... measures) {
        this.measures = new ArrayList<>(Arrays.asList(measures));
    }

    public void setMeasures(List<String> measures) {
        this.measures = new ArrayList<>(measures);
    }

    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }

    public void addfixedDimension(String name, String value) {
        fixedDimensions.add(new FixedDimension(name, value));
    }

    public void addfixedDimension(String[] nameAndValue) {
        addfixedDimension(nameAndValue[0], nameAndValue[1]);
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    @Override
    public String toString() {
        return "save " + dimensions + " " + measures + " fixed " + fixedDimensions;
    }
}
