/*
 * Mutable value pairing a weight with row and column indices.
 */
package app.values;

public final class Cell {
    public double weight;
    public int rowIndex;
    public int colIndex;

    public Cell() {

    }

    public Cell(Cell other) {
        this.weight = other.weight;
        this.rowIndex = other.rowIndex;
        this.colIndex = other.colIndex;
    }

    /**
     * The index argument is not stored; only weight, row and column are kept.
     */
    public Cell(double weight, int index, int rowIndex, int colIndex) {
        this.weight = weight;
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
    }
}
