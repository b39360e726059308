package unnamed;

/** 타일에 관한 정보를 담고 있는 클래스. */
public final class TileFrame {
 
 /** getKPng상의 X 위치 */
 public byte tileX;
 
 /** getKPng상의 Y 위치 */
 byte tileY;

 /**
  * Only tx and ty are kept, truncated to bytes. The other arguments are discarded.
  */
 public TileFrame(int tx, int ty, int cx, int cy, int cl, int[] boundIndexs) {
  tileX = (byte) tx;
  tileY = (byte) ty;
 }

}
