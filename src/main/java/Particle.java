import javax.microedition.lcdui.Graphics;

/**
 * Single particle struct
 */
public final class Particle implements Constants {
    public boolean active;
    public byte type; // Type of particle
    public byte state; // Particle state value
    public byte mode; // 0=loop anim, 1=hold last frame, 2=play once then hide, 3=no animation, 4/5=orbit
    
    /**
     * Positions use 8 fraction bits, so 0x1400 is pixel 20 and drawing shifts right by 8.
     */
    public int x; // World X position (8.8 fixed point)
    public int y; // World Y position (8.8 fixed point)
    public int vx; // Velocity X, or orbit center X when orbiting
    public int vy; // Velocity Y, or orbit center Y when orbiting
    public int angle; // Orbit angle 0-359, else Y acceleration
    public int speedPacked; // Orbit radius << 8 | angle step, else X acceleration
    
    public long expireTime; // Absolute time when particle dies
    
    public short frame; // Current animation frame
    public short frameDelay; // Frames between animation updates
    public byte tick; // Animation tick counter
    
    public boolean followCamera; // Follow camera scrolling
    
    // Quarter sine table for 0-90 degrees, scaled by 256
    public static final short[] quarterSineTable = {0, 4, 8, 13, 17, 22,
        26,31,35,40,44,48,53,57,61,66,70,74,79,83,87,91,95,100,104,108,112,116,120,124,128,
        131,135,139,143,146,150,154,157,161,164,167,171,174,177,181,184,187,190,193,196,198,
        201,204,207,209,212,214,217,219,221,223,226,228,230,232,233,235,237,238,240,242,243,
        244,246,247,248,249,250,251,252,252,253,254,254,255,255,255,255,255,256
    }; 
    
    /**
     * Indices 360 to 449 repeat the first quarter, so sinTable[a + 90] gives the cosine for any a
     * from 0 to 359 without wrapping.
     */
    public static short[] sinTable = new short[450]; // Full circle plus a quarter for cosine lookups
   

    public Particle() {
        this.reset();
    }

    private void reset() {
        this.active = false;
    }  
    
    /**
     * Initialize sine table
     */
    public static final void initTables() {
        // Mirror the quarter table into the full table
        for(int i=0; i<90; i++) {
            // For the first quarter
            sinTable[i] = quarterSineTable[i];
            // For the second quarter
            sinTable[i+90] = quarterSineTable[90 - i]; 
            // For the third quarter
            sinTable[i+180] = (short) -quarterSineTable[i]; 
            // For the last quarter 
            sinTable[i+270] = (short) -quarterSineTable[90 - i];
            // Index 90 is filled by the second-quarter line (quarterSineTable[90] is 256); indices
            // 359 and 449 are never written and stay 0.
            sinTable[i+360] = quarterSineTable[i];
        }
    }
    
    /**
     * Spawn particle of given type
     * type: Type of particle to spawn
     * worldX, worldY: World position where the particle appears
     */
    public static final void spawnEffect(byte type, int worldX, int worldY, int param1, int param2, int param3) {
        int count=0, angleStep=0, centerX=0, centerY=0;
        Particle particle = null;
        switch (type) {
            case 0: {
                particle = allocParticle(worldX, worldY, 500L, type);
                if (particle == null) {
                    return;
                }
                
                // Only param1 of 0 gets the upward launch with gravity; any other value leaves the
                // particle still.
                if (param1 == 0) { 
                    particle.vx = GameScreen.randomInt(600) - 300;
                    particle.vy = -1500;
                    particle.angle = 180; 
                }
                particle.state = 1;
                
                break;
            }
            case 1: {
                particle = allocParticle(worldX, worldY, 500L, type);
                if (particle == null) {
                    return;
                }
                
                // Random scatter velocity
                particle.vx = GameScreen.randomInt(1500) - 750;
                particle.vy = GameScreen.randomInt(1500) - 750;
                
                break;
            }
            case 2: {
                particle = allocParticle(worldX, worldY, 300L, type);
                if(particle == null) {
                    return;
                }
                
                // Random scatter velocity
                particle.vx = GameScreen.randomInt(1000) - 500;
                particle.vy = GameScreen.randomInt(1000) - 500;
                break;
            }
            case 3: {
                for(count=0; count < 8; count++) {
                    particle = allocParticle(worldX, worldY, 1000L, type);
                    if (particle == null) {
                        return;
                    }
                    
                    particle.vx = GameScreen.randomInt(600) - 300;
                    particle.vy = -(GameScreen.randomInt(1000) + 800);
                    particle.angle = 80;
                }
                break;
            }
            case 4: {
                particle = allocParticle(worldX, worldY, 500L, type);
                if(particle == null) {
                    return;
                }
                
                particle.mode = 1; // Hold the last frame
                particle.frameDelay = 2; // 2 ticks between frames
                
                particle.vx = 128;
                particle.vy = -(GameScreen.randomInt(300) + 200);
                particle.angle = 40;
                break;
            }
            case 5: { // Emitter: spawns particles of type param3
                // Lifetime is param2 halves of a thousand ticks, for example 4 gives 2000 ticks
                // plus up to 500 random.
                particle = allocParticle(worldX, worldY, param2 * 500, type);
                if (particle == null) {
                    return;
                }
                particle.frame = (short) param3;
                // Used in update() as a bit mask on frameCount, so 3 spawns every fourth frame; a
                // value that is not one less than a power of two gives uneven spacing.
                particle.frameDelay = (short) param1;
                break;
            }
            case 6: {
                particle = allocParticle(worldX, worldY, 2000L, type);
                if(particle == null) {
                    return;
                }
                
                particle.vx = GameScreen.randomInt(600) - 300;
                particle.vy = -(GameScreen.randomInt(900) + 600);
                break;
            }
            case 7: {
                // Emit 14 pieces from the center
                worldX += (PARTICLE_WIDTH[type] >> 1) << 8;
                worldY += (PARTICLE_HEIGHT[type] >> 1) << 8;
                for(count = 0; count < 14; count++) {
                    particle = allocParticle(worldX, worldY, 500L, type);
                    if(particle == null) {
                        return;
                    }
                    
                    // Set velocity along the piece's direction
                    angleStep = count * 25;
                    // 25 degrees between pieces, 10 = speed
                    particle.vy = -sinTable[angleStep+90] * 10;
                    // Sine is scaled by 256, so speed 10 gives up to 2560 per tick, ten pixels.
                    particle.vx = sinTable[angleStep] * 10;
                }
                break;
            }
            case 8: {
                // Subtracts 6 from an 8.8 value, which is 6/256 of a pixel.
                worldX -= 6;
                
                particle = allocParticle(worldX, worldY, 100L * 10, type);
                if(particle == null) {
                    return;
                }
                
                particle.state = 1;
                particle.frameDelay = 2;
                particle.frame = (short) PARTICLE_FIRST_FRAME[type];
                
                particle.mode = 2; // Play once
                
                break;
            }
            case 9: {
                // Distribute param1 particles on a circle around the center
                count = param1;
                int radius = param2;
                // Angle diff between emissions
                angleStep = 360 / count;
                
                centerX = worldX + ((PARTICLE_WIDTH[type] >> 1) << 8);
                centerY = worldY + ((PARTICLE_HEIGHT[type] >> 1) << 8);
                
                // Loop through each point in the circle
                for(int n=0; n<count; n++) {
                    int angle = n * angleStep;
                    
                    particle = allocParticle(centerX, centerY, 2000L, type);
                    if(particle == null) {
                        return;
                    }
                    
                    // Velocity fields hold the orbit center
                    particle.vx = centerX;
                    particle.vy = centerY;
                    
                    // Determine spawn location
                    particle.y = particle.vy - sinTable[angle + 90] * radius;
                    particle.x = particle.vx + sinTable[angle] * radius;
                    
                    // Remember where we are by storing angle (0 - 359)
                    particle.angle = angle;
                    
                    // Radius in the high bits, angle step in the low byte
                    particle.speedPacked = radius << 8;
                    // param3 must be 0 to 255 and radius must fit in the upper bits, or the step
                    // and radius mix when unpacked in move().
                    particle.speedPacked += param3;
                    
                    particle.mode = 4; // Move circularly
                    
                    // Orbits are drawn at the stored position without subtracting the camera.
                    particle.followCamera = false; // Screen position, not world
                }
                break;
            }
            case 10: {
                particle = allocParticle(worldX, worldY, 100L, type);
                if(particle == null) {
                    return;
                }
                break;
            }
            case 11: {
                worldX -= 6;
                
                particle = allocParticle(worldX, worldY, 1300L, type);
                if (particle == null) {
                    return;
                }
                
                particle.state = 1;
                
                particle.frameDelay = (short) GameScreen.randomInt(3);
                
                 // This overrides the random delay just set, so the randomInt result is discarded.
                 particle.frameDelay = 7;
                
                // Random X scatter
                particle.vx = GameScreen.randomInt(256) - 128;
                particle.vy = -(GameScreen.randomInt(100) + 100); 
                
                particle.angle = 10;
                
                // Start playing at the first frame of the anim
                particle.frame = (short) PARTICLE_FIRST_FRAME[type];
                
                particle.mode = 2; // Play once
                break;
            }
            case 12:
            case 13: {
                worldX -= 6;
                
                particle = allocParticle(worldX, worldY, 1300L, type);
                if(particle == null) {
                    return;
                }
                
                particle.state = 1;
                // Random animation speed
                particle.frameDelay = (short) GameScreen.randomInt(8);
                particle.frameDelay += 6;
                
                particle.vx = GameScreen.randomInt(50) + 220;
                // Type 13 moves to the left
                if(particle.type == 13) {
                    particle.vx = -particle.vx;
                }
                // Strong upward launch against gravity 120 per tick makes an arc, for example vy
                // -1800 peaks after 15 ticks.
                particle.vy = -(GameScreen.randomInt(400) + 1600); 
                
                particle.angle = 120;
                
                // Start playing at the first frame of the anim
                particle.frame = (short) PARTICLE_FIRST_FRAME[type];
                
                particle.mode = 2; // Play once
                break;
            }
        }
    }
    
    /**
     * Allocate a particle entry from the pool
     * worldX, worldY: Initial world location
     * ticks: Number of game ticks to live
     * type: Particle type for animation reference
     */
    private static Particle allocParticle(int worldX, int worldY, long ticks, byte type) {
        // Find an open slot in the particle pool
        int openSlot = GameScreen.findFreeParticle();
        if(openSlot == -1) {
            // Particle pool full, ignore the effect
            return null;
        }
        
        // Get a reference to the particle
        Particle particle = GameScreen.particles[openSlot];
        particle.type = type;
        
        particle.x = worldX;
        particle.y = worldY;
        
        // Calculate expiration time
        // Add randomness:
        particle.expireTime = GameScreen.getGameTicks() + ticks;
        // Adds up to a quarter of the lifetime, for example 500 ticks becomes 500 to 624, so
        // bursts fade out unevenly.
        particle.expireTime += GameScreen.randomInt((int) (ticks >> 2));
        particle.followCamera = true; // Camera scroll with screen
        particle.active = true; // Show the particle immediately
        
        particle.angle = 0;
        particle.speedPacked = 0;
        
        // Initialize animation at a random frame
        particle.frame = (short) PARTICLE_FIRST_FRAME[particle.type];
        // Start at a random frame inside the type's range so grouped particles do not animate in
        // step.
        particle.frame += GameScreen.randomInt(PARTICLE_FRAME_COUNT[particle.type]);
        
        particle.tick = 0; // Animation timer
        particle.frameDelay = 1; // Advance every tick
        
        // No velocity
        particle.vx = 0;
        particle.vy = 0;
        
        // Every field is reset here because pool entries are reused; callers override only what
        // differs.
        particle.state = 2;
        particle.mode = 0; // Looping animation is the default
        return particle;
    }

    
    /**
     * Animate the particle through it's frames, using frameDelay to control speed
     *  and the mode to determine if we loop, play once, or hold the last frame
     */
    private void animate() {
        // Don't animate
        if (this.mode == 3) { 
            return;
        }
        
        // Advance ticks
        this.tick = (byte) (this.tick + 1);
        // Check if it's time to advance to next frame
        if (this.tick >= this.frameDelay) {
            this.tick = 0; // Reset ticks
            this.frame = (short) (this.frame + 1);
            
            // Check if we hit the end of the animation
            if (this.frame >= PARTICLE_FIRST_FRAME[this.type] + PARTICLE_FRAME_COUNT[this.type]) {
                int endx = this.type;
                // End of animation
                if (this.mode == 2) {
                    // Set particle to invisible
                    this.active = false;
                    // The hidden particle keeps its last valid frame so drawing never indexes past
                    // the range.
                    this.frame = (short) (PARTICLE_FIRST_FRAME[endx] + PARTICLE_FRAME_COUNT[endx] - 1);
                } else if (this.mode == 1) {
                    // Hold the last frame
                    this.frame = (short) (PARTICLE_FIRST_FRAME[endx] + PARTICLE_FRAME_COUNT[endx] - 1);
                } else {
                    // Loop to beginning
                    this.frame = (short) PARTICLE_FIRST_FRAME[endx];
                }
            }
        }
    }
    
    /**
     * Move and animate particle each frame, check if the particle has expired
     */
    public final void update() {
        // Only update active particles
        if (!this.active) {
            return;
        }
        
        // Emitters neither move nor animate; frame and frameDelay carry the child type and the
        // mask.
        if (this.type == 5) {
                // Emitter: frame holds the type to spawn, frameDelay the timing mask
                if ((GameScreen.frameCount & this.frameDelay) == 0) {
                    // Children spawn at the emitter's position with zero params, so a child of
                    // type 9 would divide by zero.
                    spawnEffect((byte) this.frame, this.x, this.y, 0, 0, 0);
                }
        } else {
            // Move & Animate the particle
            this.move();
            this.animate();
        }
        
        // Check if particle has expired
        if (GameScreen.getGameTicks() >= this.expireTime) {
            // Mark as inactive
            this.active = false;
        }
    }

    /**
     * Move the current particle
     */
    private void move() {
        // Don't apply velocity if orbiting, angle decides that
        if (this.mode == 4 || this.mode == 5) {
            
            // Extract data from storage
            int curangle = this.angle;
            // Unpacks the layout set in spawnEffect: radius above bit 8, step in the low byte.
            int radius = this.speedPacked >> 8;
            int step = this.speedPacked & 255;
            // Mode 5 turns backwards, mode 4 forwards
            if (this.mode == 5) {
                // Wrap below 0 to 359
                if ((curangle -= step) < 0) { 
                    curangle += 360;
                } 
            } else if ((curangle += step) > 359) { 
                // Wrap above 359 to 0
                curangle -= 360;
            }
            
            // Determine location
            this.y = this.vy - sinTable[curangle + 90] * radius;
            this.x = this.vx + sinTable[curangle] * radius;
            
            // Store for next task
            this.angle = curangle;
            
            return;
        }
        
        // Outside orbit modes speedPacked acts as X acceleration and angle as Y acceleration, both
        // added before the move.
        this.vx += this.speedPacked;
        this.vy += this.angle;
        this.x += this.vx;
        this.y += this.vy;
    }
    
    /**
     * Draw all active particles
     */
    public static void drawAll(Graphics g) {
        int count = 0;
        
         // Get camera for offsets
        int cx = TileMap.getCameraScreenX();
        int cy = TileMap.getCameraScreenY();
        
        Particle particle = null;
        // Search all particle slots
        for (count=0; count < 40; count++) {
            particle = GameScreen.particles[count];
            
            // Skip if inactive or type 5 (emitter without image)
            if (!particle.active || particle.type == 5) {
                continue;
            }
            
            int x, y;
            // Particles that follow the camera are offset by it,
            // others are drawn at their position as is
            if (particle.followCamera) {
                // Convert from world to pixel position with camera offset
                x = (particle.x >> 8) - cx;
                y = (particle.y >> 8) - cy;
            } else {
                x = particle.x >> 8;
                y = particle.y >> 8;
            }
            
            // Render the object
            try {
            // Set clip to particle's bounding box
            g.setClip(x, y, PARTICLE_WIDTH[particle.type], PARTICLE_HEIGHT[particle.type]);
            
                // Draw particle frame
                g.drawImage(GameScreen.hudIcons[PARTICLE_IMAGE[particle.type]], 
                (x - FRAME_X_OFFSET[particle.frame]), 
                (y - FRAME_Y_OFFSET[particle.frame]), 0);
            } catch (Exception e) {
                // Safety catch
            }            
        }
    }
}
