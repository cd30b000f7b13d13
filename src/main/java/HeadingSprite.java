import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite moved each tick by an accumulated offset, with sub-pixel remainders carried in _cropx and
 * _cropy.
 */
public final class HeadingSprite extends Sprite {

    private boolean  _enabled;
    private int      _heading;
    private int      _speedx;
    private int      _speedy;
    private int      _scale;               // Moving vector length
    private int      _maxspeed;            // Limit speed
    private int      _originX;             // Movement origins
    private int      _originY;
    private int      _cropx;               // Move crop
    private int      _cropy;
    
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
    
    public final void setPositionX(int positionx) {
        _originX = positionx;
    }
    
    public final void setPositionY(int positiony) {
        _originY = positiony;
    }
    
    public final int getPositionY() {
        return _originY;
    }
    
    public final void setMaxSpeed(int speed) {
        _maxspeed = speed;
    }
    
    public final void advance(int milliseconds) {
        if (!_enabled) {
            return;
        }
        
        // The horizontal component is always zero here, so only _originY changes from the heading.
        _speedx = SharkGameCanvas.fixedDivide(SharkGameCanvas.toFixed(0), SharkGameCanvas.toFixed(_scale));
        _speedy = SharkGameCanvas.fixedDivide(SharkGameCanvas.toFixed(_heading), SharkGameCanvas.toFixed(_scale));
        
        _originX += SharkGameCanvas.fromFixed(SharkGameCanvas.fixedMultiply(_speedx, milliseconds));
        _originY += SharkGameCanvas.fromFixed(SharkGameCanvas.fixedMultiply(_speedy, milliseconds));
        
        // Limit speed
        if (_maxspeed != 0) {
            // _originY is clamped to the range from -_maxspeed to _maxspeed. When _maxspeed is 0,
            // no clamping happens.
            if (_originY > _maxspeed) {
                _originY = _maxspeed;
            } else if (_originY < -_maxspeed) {
                _originY = -_maxspeed;
            }
        }
        
        _cropx += SharkGameCanvas.fixedMultiply(SharkGameCanvas.toFixed(_originX), milliseconds);
        _cropy += SharkGameCanvas.fixedMultiply(SharkGameCanvas.toFixed(_originY), milliseconds);
        
        int x = SharkGameCanvas.fromFixed(_cropx);
        int y = SharkGameCanvas.fromFixed(_cropy);
        
        // Only whole pixels are moved. The fractional part stays in _cropx and _cropy for the next
        // call, so slow movement still adds up.
        _cropx -= SharkGameCanvas.toFixed(x);
        _cropy -= SharkGameCanvas.toFixed(y);
        
        // move shifts the sprite relative to its current position.
        move(x, y);
    }
    
}
