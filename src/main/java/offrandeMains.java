/*
 * Processing sketch that draws a tilted photo in 3D and rains two particle systems over it. Each
 * draw call jitters the tilt, draws the image, then moves and paints every Particle and every
 * Creux, and adds 24 Particles. Both classes rewrite the one shared incX, so each particle's
 * sideways drift depends on those updated before it in the frame.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;

public class offrandeMains extends PApplet{
  
  PImage img;
  /**
   * Tilt in degrees; draw replaces it each frame with a value from 15.5 to 16.5, so the image
   * wobbles.
   */
  float inc = -17.5f;
  ArrayList <Particle> Points = new ArrayList <Particle> ();
  ArrayList <Creux> PointsCreux = new ArrayList <Creux> ();
  /**
   * Starting Particle count; the Creux list starts with twice this, 2000.
   */
  int PNum = 1000;
  /**
   * Sideways drift shared by all particles: each gravity call rewrites it, and later run calls add
   * or subtract it.
   */
  float incX = 0.0f;
  
  public void settings () {
    size (1024, 768, "processing.opengl.PGraphicsOpenGL");
  }

  public void setup () {
    img = loadImage("offrandebleu.jpg");
    imageMode (CENTER);
    genParticules ();
    creuxParticules ();
  }
  
  public void draw(){
    // l'arrière-plan n'est effacé qu'une image sur deux
    if (frameCount % 2 == 0){
      background (127);
    }
    pushMatrix ();
      translate (width / 2, 300, 160);
      inc = random (15.5f, 16.5f);
      rotateX (radians (inc));
      image(img, 0, 0, 1200, 800);
      // Walking from the end lets a Particle remove itself in display without moving the indices
      // still to be visited.
      for (int i = Points.size() - 1; i >= 0; i--) {
        Particle particle = Points.get(i);
          particle.run();
          particle.gravity();
          particle.display();
        }

      for (int i = 0; i < PointsCreux.size(); i++) {
        Creux creux = PointsCreux.get(i);
          creux.run();
          creux.gravity();
          creux.display();
        }
      // Refills Points as old particles drop out past the bottom.
      reGenParticules ();
      fill (255);
      textSize (24);
      text("PIERCING", -300, -139, 15);
    popMatrix ();
  }
  
  /*-------------------------------- Gestion des buffers de particules */
  public void genParticules () {
    for (int i =0; i < PNum; i++) {
      Points.add(new Particle (random (1.0f, 2.0f),
                               random (2.0f, 5.0f)));
    }
  }
  
  public void reGenParticules () {
    for (int i =0; i < 24; i++) {
      Points.add(new Particle (random (1.0f, 2.0f),
                               random (2.0f, 5.0f)));
    }
  }
  
  public void creuxParticules () {
    for (int i =0; i < PNum * 2; i++) {
      PointsCreux.add(new Creux (random (1.0f, 2.0f),
                                 random (2.0f, 5.0f)));
    }
  }
  
  public void reGenCreuxParticules () {
    for (int i =0; i < 25; i++) {
      PointsCreux.add(new Creux (random (1.0f, 2.0f),
                                      random (2.0f, 5.0f)));
    }
  }
  
  /*------------------------------- Classe creux de la main */
  class Creux {
    
    float x, y, xspeed, yspeed, yInit;

    Creux (float x, float y) {
      this.x = x;
      this.y = y;
      yInit = y;
      xspeed = random (-0.1f, 0.1f);
      yspeed = random (1, 50f);
    }
    public void run () {
      // A Creux moves only between 3 and 115, so one starting at or below 3 never moves, and one
      // landing between 115 and 120 stops there.
      if ( y > 3 && y < 115 ) {
        if ( PApplet.parseInt (random (2)) == 0) {
          x += xspeed + incX;
          y += yspeed;
        } else {
          x += xspeed - incX;
          y += yspeed;
        }
      }
      // Past 120 it is held at a random height from 120 to 125, so it jitters in a band instead of
      // falling further.
      if ( y > 120 ) {
        x += xspeed + incX;
        y = random (120, 125);
      }
    }
    public void gravity () {
      if ( y < 125 ) {
      yspeed += 0.0151f;
      } else {
        yspeed = yspeed;
      }
      if (y > 30 && y < 115){
        // map stretches incX from the span yInit..y onto -10..10; with incX 0, yInit 3 and y 63
        // this gives -10 + 20 × (-3/60) = -11, then about -0.73 after dividing by 15.
        incX = map (incX, yInit, y, -10, 10) / 15;
      }
      if (y > 120 && y < 125){
        incX = map (incX, yInit, y, -10, 10) / 3;
      }
    }
    public void display () {
      noStroke();
      float alpha = 75.0f;
      if (y < 120){
      fill (50.0f, 128.0f, 248.0f, alpha);
      } else if (y > 120 && y < 240){
      fill (255, 0);
      } else {fill (29.0f, 84.0f, 242.0f);
      }
      ellipse (x, y, 2, 2);
      if (y > 240 ){
        y = yInit;
        incX = 0.0f;
        PointsCreux.remove (this);
        println("jeremove=============");
      }
    }
  }
/*------------------------------ Classe particule */
  class Particle {
    float x, y, xspeed, yspeed, yInit;
    Particle(float x, float y) {
      this.x = x;
      this.y = y;
      yInit = y;
      xspeed = random(-0.1f, 0.1f);
      yspeed = random(1, 50f);
    }
    public void run () {
      // Past 42 the drift is added or subtracted at random, so the particle jitters sideways;
      // above that it moves only by its own xspeed.
      if ( y > 42 ) {
        if ( PApplet.parseInt (random (2)) == 0) {
          x += xspeed + incX;
        } else {
          x += xspeed - incX;
        }
      } else {
        x += xspeed;
      }
      y += yspeed;
    }
    public void gravity(){
      yspeed += 0.0151f;
      if (y > 42 && y < 125){
        incX = map (incX, yInit, y, -10, 10) / 15;
      } else {
        incX = map (incX, yInit, y, -40, 40) / 10;
      }
    }
    public void display() {
      strokeWeight (3);
      if (y < 120){
        fill (50.0f, 128.0f, 248.0f, 75);
        stroke (50.0f, 128.0f, 248.0f, 75);
        // A short streak one fifth of yspeed long trails the dot in its direction of motion.
        line (x, y, x + xspeed, y + yspeed / 5);
        noStroke();
        ellipse (x, y, 2, 2);
      } else if (y > 120 && y < 240){
        fill (255, 0, 255, 0);
        stroke (0, 0, 255, 0);
      } else {
        fill (0, 0, 255, 75);
        stroke (0, 0, 255, 75);
        textSize (8);
        fill (255);
        String texte[] = {"p", "o", "\u00e8", "m", "e"};
        // A new letter is picked every frame, so the text flickers.
        int nTexte = PApplet.parseInt (random (texte.length));
        text(texte[nTexte], x, y, 20);
      }
      // Resetting incX to 0 also clears the drift for every other particle.
      if (y > height){
        y = yInit;
        incX = 0.0f;
        Points.remove(this);
      }
    }
  }
  
  public static void main (String _args[]) {
    PApplet.main (new String[] { 
      "--present", "--window-color=#666666", "--stop-color=#cccccc", "offrandeMains" 
      }
    );
  
  }
}
