/*
 * Holds one preset made of a station name, an index and a selected flag. Equality and hashing
 * cover all three fields, so presets can be compared or kept in hash-based collections.
 */
package com.quavaren.encouragingradio.data;

public class Preset {

    private String _stationName;
    private boolean _isSelected;
    private int stationIndex;

    public int getStationIndex() {
        return stationIndex;
    }

    public void setStationIndex(int stationIndex) {
        this.stationIndex = stationIndex;
    }

    public Preset(String stationName, int stationIndex, boolean isSelected) {
        this._stationName = stationName;
        this.stationIndex = stationIndex;
        this._isSelected = isSelected;
    }

    public String get_stationName() {
        return _stationName;
    }

    public void set_stationName(String _stationName) {
        this._stationName = _stationName;
    }

    public boolean is_isSelected() {
        return _isSelected;
    }

    public void set_isSelected(boolean _isSelected) {
        this._isSelected = _isSelected;
    }

    /**
     * Two presets are equal only if name, index and selected flag all match, so toggling selection
     * changes both equality and the hash. A null station name throws here and in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Preset preset = (Preset) o;

        if (_isSelected != preset._isSelected) return false;
        if (stationIndex != preset.stationIndex) return false;
        return _stationName.equals(preset._stationName);
    }

    @Override
    public int hashCode() {
        // Example: with a name hash of h, selected true and index 2, the result is (31*h + 1)*31 +
        // 2 = 961*h + 33.
        int result = _stationName.hashCode();
        result = 31 * result + (_isSelected ? 1 : 0);
        result = 31 * result + stationIndex;
        return result;
    }
}
