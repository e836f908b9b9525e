/*
 * Keeps fixed-size lookup tables of drawing objects (tiles, sprites, frame headers, payloads and
 * color maps). Callers fill them with setters and read them back by index. Any out-of-range index,
 * or an empty slot on read, becomes an AppException with a message from RdpMessages. Tile storage
 * is throttled by free-memory checks, and tiles not yet cached are built from a shared mask image.
 */
import javax.microedition.lcdui.Image;

public final class TileMap {
	private BitmapData[][] tiles = null;
	private ImageFrame[] sprites = null;
	/**
	 * Indexed by each FrameHeader's own row and column numbers, so setCell takes no coordinates.
	 */
	private FrameHeader[][] cells = null;
	private CodedPayload[] layers = null;
	private ColorMap[] states = null;
	
	public TileMap() {
		tiles = new BitmapData[3][600];
		sprites = new ImageFrame[32];
		cells = new FrameHeader[12][256];
		layers = new CodedPayload[256];
		states = new ColorMap[6];
	}
	
	/**
	 * Slots 0 to 5 are valid; a larger slot fails with the slot number appended to the message.
	 */
	public final void setState(int slot, ColorMap state) throws AppException {
		if (slot < states.length) {
			states[slot] = state;
		} else {
			throw new AppException(new StringBuffer().append(
				RdpMessages.getErrorText(31))
				.append(slot).toString());
		}
	}
	
    /**
     * Built on the first cache miss and shared by every TileMap, so its size follows image 3
     * rather than any requested tile size.
     */
    private static byte[] alphaMask = null;
    private static int maskWidth = 0;
    private static int maskHeight = 0;
    
	/**
	 * Returns the cached tile when present; otherwise it builds a new width by height stipple but
	 * does not store it, leaving that to putTile.
	 */
	public final BitmapData createTile(int row, int col, int width, int height) throws AppException {
		BitmapData result = null;
		
		if (row < tiles.length && col < tiles[0].length) {
			if ((result = tiles[row][col]) != null) {
				return result;
			} else {
                // Mask from image 3: white pixels become 0, all others 255
                if (alphaMask == null) {
                    Image img = ImageLoader.loadImage(3);
                    maskWidth = img.getWidth();
                    maskHeight = img.getHeight();
                    int[] pixels = new int[maskWidth * maskHeight];
                    img.getRGB(pixels, 0, maskWidth, 0, 0, maskWidth, maskHeight);
                    
                    alphaMask = new byte[pixels.length];
                    for (int i = 0; i < pixels.length; i++) {
                        alphaMask[i] = (byte) (pixels[i] == 0xFFFFFFFF ? 0 : 255);
                    }
                }
                
                // Only the top-left overlap of mask and tile is copied and the rest stays 0. With
                // a 16 by 16 mask and a 20 by 10 tile, 10 rows of 16 bytes are copied and columns
                // 16 to 19 remain 0.
                byte[] stipple = new byte[width * height];
                for (int y = 0; y < maskHeight && y < height; y++) {
                    for (int x = 0; x < maskWidth && x < width; x++) {
                        stipple[y * width + x] = alphaMask[y * maskWidth + x];
                    }
                }
                
				return new BitmapData(stipple, width, height, 0, 0);
			}
		}
		      
		throw new AppException(RdpMessages.getErrorText(32));
	}
	
	/**
	 * Reads the tile's width and height, so tile must not be null. When throttling drops it, the
	 * slot is set to null, which also clears any earlier tile there.
	 */
	public final void putTile(int row, int col, BitmapData tile, int mode) throws AppException {
		if (row < tiles.length && col < tiles[0].length) {
            // A baseline of 0 means free memory has not been measured yet, so the first call
            // measures it after a collection.
            if (AppSettings.memoryBaseline == 0L) {
                try {
                    AppSettings.memoryBudget = 0L;
                    System.gc();
                    AppSettings.memoryBaseline = Runtime.getRuntime().freeMemory();
                } catch (Exception ex) {
                }
            }
            
            // Stop caching tiles while free memory is below a quarter of the baseline
            if (AppSettings.memoryBudget >= 0) {
                // Cost is one unit per pixel plus 100. Three 100 by 100 tiles add 30300, passing
                // the 25000 threshold and forcing a collection and a memory check.
                AppSettings.memoryBudget += tile.width * tile.height + 100;
                if (AppSettings.memoryBudget > 25000) {
                    AppSettings.memoryBudget = 0L;
                    System.gc();
                    if ((AppSettings.memoryBaseline / 4) > Runtime.getRuntime().freeMemory()) {
                        tile = null;
                        AppSettings.memoryBudget = -1L;
                    }
                }
            } else {
                // In the negative state the budget counts calls: from -1, the 25th call reaches
                // -26 and retries, needing room for this tile on top of a quarter of the baseline.
                // Every other call drops the tile.
                AppSettings.memoryBudget--;
                if (AppSettings.memoryBudget < -25) {
                    AppSettings.memoryBudget = -1;
                    System.gc();
                    
                    if ((AppSettings.memoryBaseline / 4) + (tile.width * tile.height + 100) < Runtime.getRuntime().freeMemory()) {
                        AppSettings.memoryBudget = 0L;
                    } else {
                        tile = null;
                    }
                } else {
                    tile = null;
                }
            }
            
			tiles[row][col] = tile;
		} else {
			throw new AppException(RdpMessages.getErrorText(33));
		}
	}
		
	public final ImageFrame getSprite(int index) throws AppException {
		ImageFrame result = null;
		
		if (index < sprites.length && (result = sprites[index]) != null) {
			return result;
		}
		
		throw new AppException(RdpMessages.getErrorText(34));
	}
	
	public final void setSprite(int index, ImageFrame sprite) throws AppException {
		if (index < sprites.length) {
			sprites[index] = sprite;
		} else {
			throw new AppException(RdpMessages.getErrorText(35));
		}
	}
	
	public final void setCell(FrameHeader cell) throws AppException {
		if (cell.getRows() < cells.length && cell.getColumns() < cells[0].length) {
			cells[cell.getRows()][cell.getColumns()] = cell;
		} else {
			throw new AppException(RdpMessages.getErrorText(36));
		}
	}
	
	public final FrameHeader getCell(int row, int col) throws AppException {
		FrameHeader result = null;
		
		if (row < cells.length && col < cells[0].length && (result = cells[row][col]) != null) {
			return result;
		} else {
			throw new AppException(new StringBuffer().append(
				RdpMessages.getErrorText(37))
				.append(row).append(" ").append(col).toString());
		}
	}
	
	public final CodedPayload getLayer(int index) throws AppException {
		CodedPayload result = null;
		
		// A stored payload whose data is null counts as missing.
		if (index < layers.length && 
                (result = layers[index]) != null && 
                result.getData() != null) {
			return result;
		} else {
			throw new AppException(new StringBuffer().append(
				RdpMessages.getErrorText(38))
				.append(index).toString());
		}
	}
	
	public final void setLayer(int index, CodedPayload layer) throws AppException {
		if (index < layers.length) {
			layers[index] = layer;
		} else {
			throw new AppException(RdpMessages.getErrorText(39));
		}
	}
}
