package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
	private int fixedDepth;
	private boolean useFixedDepth;
	
	/**
	 * The argument is ignored; once called, draw always queues with a depth of 2000 in place of
	 * the caller's value.
	 */
	public final void setFixedDepth(int depth) {
	    useFixedDepth = true;
	    // 인자와 관계없이 2000으로 고정된다.
	    fixedDepth = 2000;
	}
	
	public Sprite(){}
	
      /**
       * The copy shares the rect, frame and sequence arrays with the source rather than
       * duplicating them. It is marked loaded without reading anything. Position, playback state
       * and the packed-dependent split are not copied.
       */
      public Sprite(Sprite s){
		this.packed = s.packed;
		this.rectCount = s.rectCount;
		this.rects = s.rects;
		this.frameCount = s.frameCount;
		this.frames = s.frames;
		this.sequenceCount = s.sequenceCount;
		this.sequences = s.sequences;
		this.path = s.path;
		this.imageName = s.imageName;
		this.imageId = s.imageId;
		this.loaded = true;
		}
	
        /** 스프라이트의 X 좌표 */
        private short posX;

        /** 스프라이트의 Y 좌표 */
        private short posY;
        public boolean loaded = false;

        /**
         * Indexed as [rect transform][sequence transform] in draw. The result is the transform
         * passed to the renderer for each rect. Both indices must be 0..7.
         */
        private static final byte[][] transformTable = {
        	{0, 1, 2, 3, 4, 5, 6, 7},
        	{1, 0, 3, 2, 5, 4, 7, 6},
        	{2, 3, 0, 1, 6, 7, 4, 5},
        	{3, 2, 1, 0, 7, 6, 5, 4},
        	{4, 6, 5, 7, 0, 2, 1, 3},
        	{5, 7, 4, 6, 1, 3, 0, 2},
        	{6, 4, 7, 5, 2, 0, 3, 1},
        	{7, 5, 6, 4, 3, 1, 2, 0}
        };
        
        /** 스프라이트 정보 경로 */
        public String path;

        /** 이미지 이름 */
        public String imageName;

        /** 이미지 리소스 인덱스 */
        public short imageId;

        /** 스프라이트 Sequence */
        private short[][] sequences;
        private short sequenceCount;

        /** Sprite Frame */
        private short[][] frames;
        private short frameCount;

        /** Sprite Rect */
        short[][] rects;
        private short rectCount;

        /** 현재의 Sequence값. */
        private short currentSequence;
        /** 현재의 Frame값. */
        private short currentFrame;

        /** Sprite Sheet 분리, Frame Sheet 바로 사용 구분 변수 */
        boolean packed;

        /** Frame 증가 여부를 나타내는 변수. */
        private boolean frameAdvanced;

        /**
         * setSequence가 호출된 뒤 첫 갱신에서 프레임을 넘기지 않기 위해 사용.
         */
        private boolean firstUpdate = true;
        private boolean cycleEnded;
        private boolean pendingLoop;
        public byte defaultLoops = 1;
        /**
         * Initialised from defaultLoops only at construction. A later change to defaultLoops takes
         * effect at the next setSequence or loop completion.
         */
        public byte remainingLoops = defaultLoops;

        /**
         * 위치를 지정
         * SPrite
         * @param x 지정하고자 하는 위치 X
         * @param y 지정하고자 하는 위치 Y
         */
        public final void setPosition(int x, int y) {
                posX = (short) x;
                posY = (short) y;
        }

		
		public final void loadSprite(String spritePath, String spriteImageName) throws Exception {

			InputStream input = null;
			try {
			
				// Normalises the name, so "hero" becomes "/hero.sprite" and "a/b.sprite" becomes
				// "/a/b.sprite".
				if (spritePath.endsWith(".sprite") == false) spritePath += ".sprite";
                if (spritePath.startsWith("/") == false) spritePath = "/" + spritePath;
                path = spritePath;
                imageName = spriteImageName;
                imageId = SpriteRenderer.indexOfResource(imageName);
                
                input = "a".getClass().getResourceAsStream(spritePath);
                DataInputStream is = new DataInputStream(input);
                int length = 0;

                // The magic number is the four ASCII bytes "SPRX" read big-endian.
                if( is.readInt()!= ('S'<<24)+('P'<<16)+('R'<<8)+'X' ){
                	throw new Exception("invalid SpriteX format\n");
                }
                
                // The version byte must be 0x22, written as (2<<4)+2. Any other version aborts the
                // load.
                if( is.readByte()!= (2<<4)+2){
                	throw new Exception("version no matching\n");
                }
                
                // Only bit 0 of the flags byte is checked. The other bits are ignored.
                if( (is.readByte()&1) != 1){
                	throw new Exception("byte sequence error\n");
                }
                
                // Each rect is four shorts, stored as [x, y, w, h] to match how draw reads it.
                rectCount = (short) is.readInt();
                rects = new short[rectCount][4];
                for( int i=0; i<rectCount; i++ ) {
                	rects[i][0] = is.readShort();
                	rects[i][1] = is.readShort();
                	rects[i][2] = is.readShort();
                	rects[i][3] = is.readShort();
                }

                frameCount = (short) is.readInt();
                frames = new short[frameCount][];
                for( int i=0; i<frameCount; i++ ) {
                	int partCount = is.readInt();
                	int boxCount = is.readInt();
                	int pointCount = is.readInt();
                	// Frame layout: an 8-short header [length, partCount, boxCount, pointCount, four
                	// bounds], then partCount 4-short entries, then boxCount 4-short entries, then
                	// pointCount 2-short entries. For counts 2, 0, 1 this gives length = 8+8+0+2 = 18.
                	length = 8+(partCount*4)+(boxCount*4)+(pointCount*2);
                	frames[i] = new short[length];
                	frames[i][0] = (short)length;
                	frames[i][1] = (short)partCount;
                	frames[i][2] = (short)boxCount;
                	frames[i][3] = (short)pointCount;
                	frames[i][4] = is.readShort();
                	frames[i][5] = is.readShort();
                	frames[i][6] = is.readShort();
                	frames[i][7] = is.readShort();
                	int pos = 8;
                	for( int j=0; j<partCount; j++ ) {
                		frames[i][pos+0] = is.readShort();
                		frames[i][pos+1] = is.readShort();
                		frames[i][pos+2] = is.readShort();
                		frames[i][pos+3] = is.readShort();
                		pos += 4;
                	}
                	for( int j=0; j<boxCount; j++ ) {
                		frames[i][pos+0] = is.readShort();
                		frames[i][pos+1] = is.readShort();
                		frames[i][pos+2] = is.readShort();
                		frames[i][pos+3] = is.readShort();
                		pos += 4;
                	}
                	for( int j=0; j<pointCount; j++ ) {
                		frames[i][pos+0] = is.readShort();
                		frames[i][pos+1] = is.readShort();
                		pos += 2;
                	}
                }

                // Sequence layout: [length, count, type, value], then the frame list. Type 1 uses two
                // shorts per frame, so count 3 gives length = 4+6 = 10. Any other type uses one short
                // per frame, giving length = 7.
                sequenceCount = (short) is.readInt();
                sequences = new short[sequenceCount][];
                for( int i=0; i<sequenceCount; i++ ) {
                	int count = is.readInt();
                	int type = is.readByte();
                	if( type == 1 ) {
                		length = 4+(count*2);
                	} else {
                		length = 4+count;
                	}
                	sequences[i] = new short[length];
                	sequences[i][0] = (short)length;
                	sequences[i][1] = (short)count;
                	sequences[i][2] = (short)type;
                	sequences[i][3] = (short)is.readInt();
                	int pos = 4;
                	if( type == 1 ) {
                		for( int j=0; j<count; j++ ) {
                			sequences[i][pos] = is.readShort();
                			sequences[i][pos+1] = is.readShort();
                                          	pos += 2;
                		}
                	} else {
                		for( int j=0; j<count; j++ ) {
                			sequences[i][pos] = is.readShort();
                			pos ++;
                		}
                	}
                }
                //  packing 처리
                if(packed) SpriteRenderer.splitFrames(imageId, rects);
                loaded = true;
    			input.close(); 

			} catch( Exception e ) {
				System.out.println("Resource getKSprite wrong sprite : " + spritePath + " png:" + spriteImageName);
                        // The caller, SpriteRenderer.loadKSprite, prints the stack trace.
                        if (input != null) input.close();
                        throw e;
			}
		}
        
        

	/**
         * X 좌표를 알아낸다.
         * @return X 좌표
         */
        public final int getX() {
                return posX;
        }

        /**
         * Y 좌표를 알아낸다.
         * @return Y 좌표
         */
        public final int getY() {
                return posY;
        }

        /**
         * 시퀀스를 설정
         * @param iSeq 설정할 시퀀스
         */
        public final void setSequence(int iSeq) {
                // Re-selecting the current sequence keeps its frame and loop state. Only a
                // different index resets playback.
                if (iSeq == currentSequence) {
                        return;
                }
                if (iSeq < 0 || iSeq >= sequenceCount) {
                        throw new IndexOutOfBoundsException();
                }
                currentSequence = (short) iSeq;
                currentFrame = 0;
                frameAdvanced = false;
                firstUpdate = true;
                cycleEnded = false;
                pendingLoop = false;
                remainingLoops = defaultLoops;
        }

        /**
         * 현재 시퀀스를 구한다.
         * @return 시퀀스
         */
        public final int getSequence() {
                return currentSequence;
        }

        /**
         * 시퀀스의 개수를 구한다.
         * @return 시퀀스의 개수
         */
        public final int getSequenceCount() {
                return sequenceCount;
        }

        /**
         * 프레임을 설정한다.
         * @param iFrame 설정할 프레임
         */
        public final void setFrame(int iFrame) {
                if (iFrame < 0 || iFrame >= getFrameCount()) {
                        throw new IndexOutOfBoundsException();
                }
                currentFrame = (short) iFrame;
                frameAdvanced = false;
        }

        /**
         * 프레임을 구한다.
         * @return 프레임
         */
        public final int getFrame() {
                return currentFrame;
        }

        /**
         * 현재 sequence의 변환값을 구한다.
         * @return 현재 sequence의 변환값
         */
        private int getSequenceTransform() {
                // Slot 3 of the sequence. It is used as the transform code 0..7 in draw and
                // getBoxAt, not as a time.
                return sequences[currentSequence][3];
        }

        /**
         * 현재 Frame이 last Frame인 지 검사하는 함수
         * @return 현재 Frame이 last Frame이면 true, 아니라면 false
         */
        public final boolean isLastFrame() {
                if (currentFrame == getFrameCount() - 1)
                        return true;
                return false;
        }

        /**
         * Sequence의 반복이 모두 끝났는지 검사한다.
         */
        public final boolean isLoopFinished() {
                // 수행해야 할 루프 수가 0보다 큰 경우에만 마지막 여부를 확인한다.
                if (remainingLoops > 0) {
                        // 프레임 수가 1인 시퀀스는 한 번 더 호출된 뒤에 루프가 끝난 것으로 본다.

                        if (getFrameCount() == 1) {
                        // A one-frame sequence never changes frame, so alternate calls mark the
                        // cycle end instead.
                        if (pendingLoop) {
                        cycleEnded = true;
                        pendingLoop = false;
                        } else {
                        pendingLoop = true;
                                        }
                                }else if (currentFrame >= getFrameCount() - 1) {
                                        cycleEnded = true;
                                }
                        }
                        if (cycleEnded && currentFrame == 0) {
                        cycleEnded = false;
                        // 루프가 끝난 경우에만 수행해야 할 루프수를 줄인다.
                        remainingLoops--;

                        // 수행해야할 루프수가 0인 경우에는 마지막인 것이므로 루프수를 기본수로 설정한다.
                        if (remainingLoops <= 0) {
                                        remainingLoops = defaultLoops;
                                        return true;
                                }
                        }
        return false;
        }

        /**
         * Sprite의 프레임 갱신 작업을 수행한다.
         */
        public final void tick() {
                // The returned time is discarded. Advancing is one frame per call, not time based.
                System.currentTimeMillis();

                if (!frameAdvanced) {
                        // 프레임이 갱신되었음을 표현해준다.
                        frameAdvanced = true;
                }
                
                // 다음 프레임 처리.
                if (firstUpdate) {
                        firstUpdate = false;
                } else {
                    // Wraps to 0 after the last frame. Playback itself never stops; only
                    // isLoopFinished reports completion.
                    currentFrame = (short) ((currentFrame + 1) % getFrameCount());
                    frameAdvanced = false;
            }
        }

        /**
         * 현재 정보를 바탕으로 현재 프레임의 인덱스를 구한다.
         * @return 프레임의 인덱스
         */
        private int getFrameIndex() {
                boolean paired = ((sequences[currentSequence][2] == 1));
                if (paired) {
                        // For type 1 sequences, the frame index is the first short of each 2-short
                        // pair.
                        return sequences[currentSequence][4 + (currentFrame << 1)];
                }
                return sequences[currentSequence][4 + currentFrame];
        }

        /**
         * 현재 sequence의 frame 수를 구한다.
         * @return frame 수
         */
        public final int getFrameCount() {
                return sequences[currentSequence][1];
        }

                /**
                 * getKSprite의 0번째 충돌 바운드 정보.
                 * @return x[0], y[1], width[2], height[3]
                 */
                public final short[] getBox() {
                return getBoxAt(0);
                }

                /**
                 * getKSprite의 index에 해당하는 충돌 바운드 정보.
                 * @param index 충돌 박스 인덱스
                 * @return x[0], y[1], width[2], height[3]
                 */
                public final short[] getBoxAt(int index) {
                short[] box = new short[4];
                int frameIndex = getFrameIndex();
                int boxCount = frames[frameIndex][2];
                int partCount = frames[frameIndex][1];
                if (index >= boxCount) {
                        if (index == 0) {
                        return box;
                }
                return null;
                }

                if (boxCount != 0) {
                // 바운드 정보. x, y, width, height
                System.arraycopy(frames[frameIndex], 8+(partCount*4)+(index*4), box, 0, box.length);
                int transform = getSequenceTransform();
                switch (transform) {
                     case 2:
                        // Under transform 2 the box is mirrored horizontally about the origin. For
                        // x=3 and w=10, the new x becomes -13.
                        box[0] = (short) (-box[0] - box[2]);
                        break;
                     default:
                        break;
                }
                }
                return box;
                }

                /**
                 * getKSprite의 너비를 구한다.
                 * @return getKSprite의 너비.
                 */
                public final int getBoxWidth() {
                // posX cancels out, leaving header slot 7 minus slot 6.
                return frames[getFrameIndex()][7] + posX - (frames[getFrameIndex()][6] + posX);
                }

                /**
                 * getKSprite의 높이를 구한다.
                 * @return getKSprite의 높이.
                 */
                public final int getBoxHeight() {
                return frames[getFrameIndex()][5] + posY - (frames[getFrameIndex()][4] + posY);
                }

                /**
                 * 스프라이트를 그린다.
                 * @param x X 좌표
                 * @param y Y 좌표
                 */
                public final void drawAt(int x, int y) {
                // The y value is also passed as the depth, with no Graphics, so the frame is only
                // queued.
                draw(x, y, y, null);
                }

                /**
                 * 스프라이트를 그린다.
                 */
                public final void draw(int x, int y,int depth,Graphics g) {

                // Drawing consumes the first-update hold, so the next tick advances immediately.
                if (firstUpdate) {
                firstUpdate = false;
                }

                this.posX = (short)x;
                this.posY = (short)y;
                if(!loaded) return;

                int cx = x;
                int cy = y;
                
                if (useFixedDepth) depth = fixedDepth;

                int frameIndex = getFrameIndex();
                int partCount = frames[frameIndex][1];
                int pos = 8;
                for( int i=0; i<partCount; i++ ) {
                // rect 인덱스
                	int rectIndex = frames[frameIndex][pos+0]; 

                // 출력좌표
                int ox = cx + frames[frameIndex][pos+1];
                int oy = cy + frames[frameIndex][pos+2];
                short partTransform = frames[frameIndex][pos+3];
                // rect 정보
                short srcX = rects[rectIndex][0];
                short srcY = rects[rectIndex][1];
                short srcW = rects[rectIndex][2];
                short srcH = rects[rectIndex][3];
                // 시퀀스 변환값
                int transform = getSequenceTransform();
                short w, h;
            	
            	if( ( partTransform & 4 ) != 0){
            		w = rects[rectIndex][3];
            		h = rects[rectIndex][2];
                    } else {
            		w = rects[rectIndex][2];
            		h = rects[rectIndex][3];
                    }
            	
                 // Offsets are recomputed about (cx, cy) for the sequence transform. For the
                 // 90-degree cases 4 to 7, the rotated size swaps w and h.
                 int gx = cx - ox;
                 int gy = cy - oy;
                 
                 byte drawTransform = transformTable[partTransform][transform];
                 switch(transform){
                 case 1:
                 	oy = cy -( h - gy);
                 	break;
                 case 2:
                 	ox = cx - (w-gx);
                 	break;
                 case 3:
                 	ox = cx - (w-gx);
                 	oy = cy -( h - gy);
                 	break;
                 case 4:
                 	ox = cx - gy;
                 	oy = cy - gx;
                 	break;
                 case 5:
                 	ox = cx - (h-gy);
                 	oy = cy - gx;
                 	break;
                 case 6:
                 	ox = cx - gy;
                 	oy = cy - (w-gx);
                 	break;
                 case 7:
                 	ox = cx - (h-gy);
                 	oy = cy - (w-gx);
                 	break;

                 }
                    
                    // Unpacked sprites blit a rect from the sheet. Packed sprites pass the rect
                    // index to the pieces made by splitFrames.
                    if (!packed)
                         SpriteRenderer.queueSpriteFrame(imageId, ox, oy, srcX, srcY, srcW, srcH,

                        Graphics.TOP | Graphics.LEFT, drawTransform, depth);
                        
                    else
                        
                        SpriteRenderer.queueSpriteRegion(imageId, ox, oy, frames[frameIndex][pos+0],
                        srcW, srcH, Graphics.TOP | Graphics.LEFT, drawTransform, depth, false);
                    
                    pos += 4;
                    }

                }

                /**
                 * 현재 위치로 다시 그린다.
                 */
                public final void redraw() {
                drawAt(posX, posY);
                }

                
                public final void setImageName(String _imageName) {
                imageName = _imageName;
                imageId = SpriteRenderer.indexOfResource(imageName);
                }

                /**
                 * 이 스프라이트가 다른 스프라이트와 충돌된 여부를 판단.
                 * @param another 다른 스프라이트
                 * @return 스프라이트 충돌된 여부
                 */
                public final boolean collidesWith(Sprite another) {

                short[] box1 = getBoxAt(0);
                short[] box2 = another.getBoxAt(0);

                // A zero-sized box on either side counts as no collision.
                if (box1[2] == 0 || box1[3] == 0 || box2[2] == 0 || box2[3] == 0)
                return false;

                return Util.intersects(posX + box1[0], posY + box1[1], box1[2], box1[3], another.posX + box2[0],
                another.posY + box2[1], box2[2], box2[3]);
                }

                /**
                 * 이 스프라이트가 주어진 사각형과 충돌된 여부를 판단.
                 * @param resId 사용되지 않음
                 * @param x 사각형의 X 좌표
                 * @param y 사각형의 Y 좌표
                 * @param width 사각형의 너비
                 * @param height 사각형의 높이
                 * @return 충돌된 여부
                 */
                public final boolean collidesWith(int resId, int x, int y, int width, int height) {

                short[] box1 = getBoxAt(0);

                // Only the box's null case is guarded here. The other collidesWith would throw on
                // a null box.
                if (box1 == null || box1[2] == 0 || box1[3] == 0 || width == 0 || height == 0)
                return false;

                return Util.intersects(posX + box1[0], posY + box1[1], box1[2], box1[3], x, y, width, height);
                }

}
