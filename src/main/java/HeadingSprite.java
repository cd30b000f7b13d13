import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite moved each tick by an accumulated offset, with sub-pixel remainders carried in
 * _remainderx and _remaindery.
 */
public final class HeadingSprite extends Sprite {

    private boolean  _enabled;
    private int      _heading;
    private int      _accelx;
    private int      _accely;
    private int      _scale;               // Moving vector length
    private int      _maxspeed;            // Limit speed
    private int      _velocityX;           // Movement speeds
    private int      _velocityY;
    private int      _remainderx;          // Sub-pixel move remainders
    private int      _remaindery;
    
    public HeadingSprite(Image image, int frameW, int frameH) {
        super(image, frameW, frameH);
        // Reference pixel at the frame centre, so reference positioning and transforms act around
        // the middle of the frame.
        defineReferencePixel(frameW/2, frameH/2);
        
        _enabled = true;
        _scale   = 1;
    }
    
    public final void setEnabled(boolean sw) {
        _enabled = sw;
    }
    
    public final boolean isEnabled() {
        return _enabled;
    }
  
    public final void setHeading(int degrees) {
        _heading = degrees;
    }
    
    public final void turn(int degrees) {
        _heading += degrees;
    }
    
    public final int getHeading() {
        return _heading;
    }
    
    public final void setVelocityX(int velocityx) {
        _velocityX = velocityx;
    }
    
    public final void setVelocityY(int velocityy) {
        _velocityY = velocityy;
    }
    
    public final int getVelocityY() {
        return _velocityY;
    }
    
    public final void setMaxSpeed(int speed) {
        _maxspeed = speed;
    }
    
    public final void advance(int deltaTime) {
        if (!_enabled) {
            return;
        }
        
        // The horizontal component is always zero here, so only _velocityY changes from the heading.
        _accelx = SharkGameCanvas.fixedDivide(SharkGameCanvas.toFixed(0), SharkGameCanvas.toFixed(_scale));
        _accely = SharkGameCanvas.fixedDivide(SharkGameCanvas.toFixed(_heading), SharkGameCanvas.toFixed(_scale));
        
        _velocityX += SharkGameCanvas.fromFixed(SharkGameCanvas.fixedMultiply(_accelx, deltaTime));
        _velocityY += SharkGameCanvas.fromFixed(SharkGameCanvas.fixedMultiply(_accely, deltaTime));
        
        // Limit speed
        if (_maxspeed != 0) {
            // _velocityY is clamped to the range from -_maxspeed to _maxspeed. When _maxspeed is 0,
            // no clamping happens.
            if (_velocityY > _maxspeed) {
                _velocityY = _maxspeed;
            } else if (_velocityY < -_maxspeed) {
                _velocityY = -_maxspeed;
            }
        }
        
        _remainderx += SharkGameCanvas.fixedMultiply(SharkGameCanvas.toFixed(_velocityX), deltaTime);
        _remaindery += SharkGameCanvas.fixedMultiply(SharkGameCanvas.toFixed(_velocityY), deltaTime);
        
        int x = SharkGameCanvas.fromFixed(_remainderx);
        int y = SharkGameCanvas.fromFixed(_remaindery);
        
        // Only whole pixels are moved. The fractional part stays in _remainderx and _remaindery for
        // the next call, so slow movement still adds up.
        _remainderx -= SharkGameCanvas.toFixed(x);
        _remaindery -= SharkGameCanvas.toFixed(y);
        
        // move shifts the sprite relative to its current position.
        move(x, y);
    }
    
}
