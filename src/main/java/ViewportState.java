public final class ViewportState {
	private int startRow = 0;
	private int startCol = 0;
	private int endRow = 0;
	private int endCol = 0;
	private int mode = 0;
	Region region = null;

	public ViewportState() {
		startRow = 0;
		startCol = 0;
		endRow = 0;
		endCol = 0;
		mode = 0;
		this.region = null;
		region = new Region();
	}

	public final int getStartRow() {
		return startRow;
	}

	public final int getStartCol() {
		return startCol;
	}

	public final int getEndRow() {
		return endRow;
	}

	public final int getEndCol() {
		return endCol;
	}

	public final int getMode() {
		return mode;
	}

	public final Region getRegion() {
		return region;
	}

	public final void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public final void setStartCol(int startCol) {
		this.startCol = startCol;
	}

	public final void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	public final void setEndCol(int endCol) {
		this.endCol = endCol;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void reset() {
		startRow = 0;
		startCol = 0;
		endRow = 0;
		endCol = 0;
		mode = 0;
		region.reset();
	}

}
