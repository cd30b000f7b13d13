/*
 * Steps a Sprite through its frame sequence over time. The constructor sets restart mode at 20
 * frames per second, start() loads the sequence into the sprite and marks it running, and update()
 * is then called repeatedly with elapsed time. Each update advances at most one frame once the
 * per-frame delay has passed, following the current mode.
 */
import javax.microedition.lcdui.game.Sprite;

public final class AnimationPlayer {
    // Animation can be played ONCE, RESTARTED and played as ZIGZAG (start-end-start)
    private Sprite   _sprite;              // Animation target
    private int[]    _seq;                 // Animation sequence
    
    private int      _mode;                // Animation mode  
    private int      _speed;               // Animation speed (frames per second)
    private int      _delay;               // Delay between frames
    
    private int      _elapsed;             // Time elapsed from beginning
    private int      _lasttime;            // Last time an animation frame was updated
    private boolean  _inversed;            // Used in ZIGZAG mode (inversed animation direction)
    
    private boolean  _running;             // If animation is running?

    public AnimationPlayer(Sprite spr, int[] seq, int firstFrame, int lastFrame) {
        _sprite = spr;
        _seq    = seq;
        
        _mode   = 1;                       // RESTART mode
        _speed  = 20;
        
        // The delay is one second divided by the fps in SharkGameCanvas fixed-point form, e.g. 20
        // fps gives 1/20, and update compares time differences against it.
        _delay = SharkGameCanvas.fixedDivide(SharkGameCanvas.toFixed(1), SharkGameCanvas.toFixed(_speed));
        _elapsed  = 0;
        _lasttime = 0;
    }
    
    public final void start() {
        if (!_running) {
            // The sequence is loaded only on the change into running, so calling start while
            // already running keeps the current frame.
            _sprite.setFrameSequence(_seq);
            _running = true;
        }
    }
    
    public final void setSpeed(int fps) {
        // Clamping to 1 keeps the divisor in the delay calculation non-zero.
        if (fps < 1) {
            fps = 1;
        }
        _speed      = fps;
        _delay      = SharkGameCanvas.fixedDivide(SharkGameCanvas.toFixed(1), SharkGameCanvas.toFixed(_speed));
    }
    
    public final void setMode(int mode) {
        _mode = mode;
    }
    
    public final int getSpeed() {
        return _speed;
    }
    
    public final void update(int deltaTime) {
        if (_running) {
            _elapsed += deltaTime;
            
            // Only one frame is advanced per call even if several delays have passed, because
            // _lasttime jumps to the current time and the excess is dropped, not carried.
            if (_elapsed-_lasttime >= _delay) {
                _lasttime = _elapsed;
                
                switch (_mode) {
                    // Unknown mode values leave the frame unchanged while time still accumulates.
                    default: {
                        break;
                    }
                    case 0: { // ONCE
                        // Animation should end
                        if (_sprite.getFrame() == _sprite.getFrameSequenceLength() - 1) {
                            if (_running) {
                                _inversed = false;
                                _elapsed = _lasttime = 0;
                                _running = false;
                            }
                            return;
                        }
                        
                        _sprite.nextFrame();
                        break;
                    }
                    case 1: { // RESTART
                        // Last animation frame has been reached - restart
                        if (_sprite.getFrame() == _sprite.getFrameSequenceLength() - 1) {
                            _sprite.setFrame(0);
                        } else {
                            _sprite.nextFrame();
                        }
                        break;
                    }
                    case 2: { // ZIGZAG
                        // Direction flips at either end, so a three-frame sequence plays
                        // 0,1,2,1,0,1 and so on.
                        if (!_inversed && _sprite.getFrame() == _sprite.getFrameSequenceLength() - 1) {
                            _inversed = true;
                        } else if (_inversed && _sprite.getFrame() == 0) {
                            _inversed = false;
                        }
                        
                        if (!_inversed) {
                            _sprite.nextFrame();
                        } else {
                            _sprite.prevFrame();
                        }
                        break;
                    }
                }
            }
        }
    }
    
}
