/*
 * Runs a Processing sketch in which a wireframe ship inside a circular field steers toward the
 * mouse, fires while the button is held and fights enemies spawned by Stage. draw hands each frame
 * to Mainloop, which forwards it to its current State (Title or Game); changeState swaps the state
 * and runs its init. The game objects are applet fields created in Mainloop's constructor and read
 * directly by the inner classes, so that constructor must run before any state's init or update.
 * Each moving object keeps field coordinates (fx, fy, fz) and derives screen coordinates (x, y, z)
 * through Field's trans methods; shape templates are built once and cloned per object.
 */
import java.util.ArrayList;

import krister.Ess.AudioChannel;
import krister.Ess.Ess;

import processing.core.PApplet;

public class ES_fullscreen extends PApplet {
	/**
	 * Shared game objects, all built in Mainloop's constructor; Game.init resets them each time
	 * play starts.
	 */
	Ship ship;
	Pointer pointer;
	ShotPool shotPool;
	Camera cam;
	Field field;
	Stage stage;
	EnemyPool enemyPool;
	Mainloop mainloop;
	
	/**
	 * myChannel holds the music loop; noPlay is true while it is muted and is flipped by the title
	 * screen's sound button.
	 */
	AudioChannel myChannel;
	AudioChannel se;
	boolean noPlay;
	
	/**
	 * Latched by the mouseReleased callback and cleared only by getMouseReleased.
	 */
	boolean mouseReleased;

	
	final int TEMPO = 15;
	int pos = 0;
	
	public void settings(){
		// Processing requires a size call that uses displayWidth and displayHeight to be made in
		// settings rather than setup.
		size(displayWidth,displayHeight,P3D);
	}
	
	public void setup(){
		// At 30 frames per second, the 30-frame counters used below (hit rings, recovery, vanish
		// animations) each last about one second.
		frameRate(30);
		
		Ess.start(this);
		myChannel = new AudioChannel("loop1.wav");
		// Music starts muted and begins only after the sound button on the title screen is
		// clicked.
		noPlay = true;

		// The constructor creates every game object and selects Title; init then runs Title.init.
		mainloop = new Mainloop();
		mainloop.init();
		
	}
		
	public void draw(){
		mainloop.update();
	}

	public void mouseReleased(){
		mouseReleased = true;
	}
	/**
	 * Reads and clears the latch, so each release is consumed by at most one click check. Title
	 * tests mousePressed first, so a release left from the previous click is consumed on the next
	 * frame the button is down, and each press after a release acts once.
	 */
	public boolean getMouseReleased(){
		boolean m = mouseReleased;
		mouseReleased = false;
		return m;
	}
	
	/////値渡し↓
	
	public float[] multiple(float[] f1,float f2){
		// Builds a new array of scaled values and leaves f1 unchanged, so Shape.multi can scale a
		// clone without touching the shared template; an empty input gives an empty result.
		float[] f1f2 = new float[f1.length];
		for(int i = f1.length-1;i>=0;i--)
			f1f2[i] = f1[i]*f2;
		return f1f2;
	}
	
	/**
	 * Works row by row like the one-dimensional form, so ragged rows keep their own lengths.
	 */
	public float[][] multiple(float[][] f1,float f2){
		float[][] f1f2 = new float[f1.length][];
		for(int i = f1.length-1;i>=0;i--){
			f1f2[i] = new float[f1[i].length];
			for(int j = f1[i].length-1;j>=0;j--){
				f1f2[i][j] = f1[i][j]*f2;
			}
		}
		return f1f2;
	}
	
	public static void main(String[] args){
		// Starts the sketch by class name; Processing then calls settings, setup and draw.
		PApplet.main(new String[]{"ES_fullscreen"});
	}
	
	
	/*********************************************
	 *Mainloop
	 *********************************************/
	//update内でstateを変える
	
	class Mainloop{
		/**
		 * Both states are built once and reused, so anything a state needs reset must be reset in
		 * its init, which changeState runs on every switch.
		 */
		final State TITLE;
		final State GAME;
		 
		State state;
		
		public void init(){
			state.init();
		}
		
		public void update(){
			state.update();
		}
		
		/**
		 * Called from inside the current state's update: the new state's init runs at once while
		 * the rest of the old update still finishes that frame, so Game still syncs audio after
		 * switching to Title.
		 */
		public void changeState(State s){
			state = s;
			init();
		}
		/**
		 * Every game object is created here, before the states and before setup calls init,
		 * because Title.init reads ship and pointer.
		 */
		Mainloop(){
			ship = new Ship();
			pointer = new Pointer();
			shotPool = new ShotPool();
			cam = new Camera();
			field = new Field();
			enemyPool = new EnemyPool();
			stage = new Stage();
			TITLE = new Title();
			GAME = new Game();

			// init is not called here, so setup must call Mainloop.init afterwards.
			state = TITLE;
		}
	}
	
	/**
	 * init runs on entry to a state; update runs once per frame from draw.
	 */
	interface State{
		void init();
		void update();
	}
	
	class Title implements State{
		
		/**
		 * Refills the shield for display and parks the pointer on the ship.
		 */
		public void init(){
			ship.shield = ship.MAXSHIELD;
			pointer.fx = ship.fx;
			pointer.fy = ship.fy;
		}
		public void update(){
			// Start button: a circle of radius height/24 (45 pixels on a 1080-pixel screen) at the
			// screen centre; clicking it enters Game.
			if(dist(width/2,height/2,mouseX,mouseY)<height*1/24){
				cursor(HAND);
				if(mousePressed&&getMouseReleased()){
					mainloop.changeState(mainloop.GAME);
				}
			}else if(dist(width/2+height*2f/5,height*9f/10,mouseX,mouseY)<height*1/24){
				cursor(HAND);
				if(mousePressed&&getMouseReleased()){
					if(noPlay == true){
						noPlay = false;
						myChannel.play(-1);
					}else{
						noPlay = true;
					}
				}
			}else{
				cursor(ARROW);
			}
			// Drawing comes after input handling, so a state switch made above still draws this
			// frame's title.
			background(0,50,60);
			smooth();
			ellipseMode(CENTER);
			cam.setCamera();
			ellipse(height*2f/5,height*2f/5,height*1/12,height*1/12);
			

			// Sets the eye at twice the game distance for the field drawn below; Ship.inTitle
			// replaces the camera inside its own push and pop, so only the field uses this wider
			// view.
			cam.inTitle();
			cam.setCamera();
			
			pushMatrix();
			// height/480 is integer division: a 1080-pixel screen scales by 2 and a 900-pixel one
			// by 1.
			scale(height/480);
				pushMatrix();
				ship.inTitle();
				popMatrix();
			field.update();
			popMatrix();
			
			 
			stroke(122);
			if(noPlay){fill(122);}else{fill(255);}
		
			// Keeps the channel in step with noPlay every frame, stopping or resuming it depending
			// on its state field.
			if(noPlay==true){
				if(myChannel.state == 2) myChannel.stop();
			} else{
				if(myChannel.state == 1) myChannel.resume();
			}
		}
	}
	
	class Game implements State{
		/**
		 * Resets all game objects for a new run, starting Stage at level 1.
		 */
		public void init(){
			ship.init();
			pointer.init();
			shotPool.init();
			cam.init();
			field.init();
			enemyPool.init();
			stage.init(1);
		}
		
		public void update(){
			// Order per frame: ship first, because Ship.update sets the camera and scale and
			// leaves one matrix pushed; then pointer and shots, enemies, and finally field with
			// stage.
			noCursor();
			
			background(0,50,60);
			smooth();
			ellipseMode(CENTER);
			
			pushMatrix();
			ship.update();
			// Pops the matrix Ship.update pushed after setting camera and scale, so that view
			// stays in effect for every group below; the push made just above is closed by the
			// final popMatrix.
			popMatrix();
			
			pushMatrix();
			pointer.update();
			
			// Shots run after Ship.update, so shots Gun fired this frame move and test for hits in
			// the same frame.
			shotPool.update();
			popMatrix();
			
			pushMatrix();
			enemyPool.update();
			popMatrix();
		
			pushMatrix();
			field.update();
			stage.update();
			popMatrix();
		
			// Closes the push made before Ship.update, restoring the matrix from the start of the
			// frame.
			popMatrix();
			
			// The game ends once the shield drops below zero, not at zero: from the full 5 it
			// takes six hits without recovery.
			if(ship.shield<0){
				mainloop.changeState(mainloop.TITLE);
			}
			
			if(noPlay==true){
				if(myChannel.state == 2) myChannel.stop();
			} else {
				if(myChannel.state == 1) myChannel.resume();
			}
		}
	}
	
	/*********************************************
	 *Stage
	 *********************************************/
	
	class Stage{
		/**
		 * level rises over time; levCnt counts frames in the current level; wait is a spawn budget
		 * that falls each frame and rises by each spawn's cost; rank comes from setRank; delay is
		 * the random threshold wait must drop below.
		 */
		int level;
		int levCnt;
		float wait;
		float rank;
		float delay;
		public void init(int level){
			this.level = level;
			wait = 60;
			delay = 0;
			levCnt = 0;
			setRank(level);
		}
		public void update(){
			// A burst may start once wait drops below this frame's random delay.
			if(wait<delay){
				// rows are chosen by difficulty; each entry selects a spawn pattern in the switch below
				int[][] enemyTable =
				{
					{MISSILE,BOUND},
					{BULLET,SCATTER},
					{THREEWAY,PLANE},
					{FOURWAY}
				};
				float rowLimit = (rank-1)*10;
				float cost = 0;
				// Spawns go on while wait stays below (rank-1)*500: that is 0 at level 1 and 60 at
				// level 7 (rank 1.12). Each spawn raises wait by its cost, and a coin flip can end
				// the burst early.
				while(wait<(rank-1)*500){
					// rowLimit caps which table rows can be drawn. It is (rank-1)*10, so row 0 is the
					// only choice until level 7 (rowLimit 1.2) opens row 1. Each spawn lowers it by
					// cost/100, which narrows later picks in the same burst.
					int i = floor(random(constrain(rowLimit,0,enemyTable.length)));
					// An empty row falls back to the row below it; if none remains, the whole
					// update returns, skipping this frame's wait decay and level count.
					while(enemyTable[i].length==0){
						i--;
						if(i<0) return;
					}
					int j = enemyTable[i][floor(random(enemyTable[i].length))];
					float rand = random(TWO_PI);
					float rand2 = random(TWO_PI);
					// The table value picks a spawn recipe, and each recipe passes its own type to
					// addEnemy, so the spawned class can differ from the pattern name: the BULLET
					// recipe makes an Iceberg, MISSILE a Nightwing, BOUND a Plane and PLANE a
					// Swine.
					switch(j)
					{
						case BULLET:
							// Spawns on a circle 200 inside the rim at depth -400 with velocity
							// toward the centre; Enemy.update raises it 5 per frame, so it turns
							// active after about 80 frames.
							enemyPool.addEnemy(null,ICEBERG,new Dart(radians(2)),20,
								cos(rand)*(field.radius-200),sin(rand)*(field.radius-200),-400,
								-cos(rand)*5,-sin(rand)*5);
							cost = 40;
							break;
						
						case MISSILE:
							enemyPool.addEnemy(null,NIGHTWING,new Homing(radians(2)),80,
								cos(rand)*(field.radius-100),sin(rand)*(field.radius-100),-400,
								-cos(rand2)*5,-sin(rand2)*5);
							cost = 200;
							break;

						case BOUND:
							// Spawns outside the rim at radius+400 (800 with the default 400) at
							// depth 0; the entering phase scales its position by 0.99 per frame
							// until inside, about 69 frames from 800 to 400.
							enemyPool.addEnemy(null,PLANE,new Dart(radians(4)),30,
								cos(rand)*(field.radius+400),sin(rand)*(field.radius+400),0,
								-cos(rand)*6,-sin(rand)*6);
							cost = 80;
							break;

						case THREEWAY:
							enemyPool.addEnemy(null,THREEWAY,new Homing(radians(2)),60,
								cos(rand)*(field.radius-100),sin(rand)*(field.radius-100),-400,
								-cos(rand2)*5,-sin(rand2)*5);
							cost = 200;
							break;
						case FOURWAY:
							enemyPool.addEnemy(null,FOURWAY,new Homing(radians(2)),80,
								cos(rand)*(field.radius-100),sin(rand)*(field.radius-100),-400,
								-cos(rand2)*5,-sin(rand2)*5);
							cost = 200;
							break;
						case SCATTER:
							enemyPool.addEnemy(null,SCATTER,new Homing(radians(2)),80,
								cos(rand)*(field.radius-100),sin(rand)*(field.radius-100),-400,
								-cos(rand)*5,-sin(rand)*5);
							cost = 200;
							break;

						case PLANE:
							enemyPool.addEnemy(null,SWINE,new Dart(radians(8)),10,
							cos(rand)*(field.radius+400),sin(rand)*(field.radius+400),0,
							-cos(rand)*9,-sin(rand)*9);
							cost = 30;
							break;
					
					}
					// The cost raises wait, so costly enemies end the burst sooner and push back
					// the next one.
					wait += cost;
					rowLimit -= cost/100;
					if(random(1)<0.5f) break;
				}
				
			}
			
			// wait falls by sqrt(rank) per frame, and delay is re-rolled within (-30*rank,
			// 30*rank], so spacing between bursts varies.
			wait -= sqrt(rank);
			delay = (1-random(2))*rank*30;
			
			levCnt++;
			// A level lasts 181 frames, about six seconds at 30 fps.
			if(180<levCnt){
				level++;
				setRank(level);
				levCnt = 0;
			}
		}
		public void setRank(int level){
			// Levels come in blocks of ten: each step in a block adds 0.02 plus 0.001 per block,
			// and each block adds 0.04. Level 10 gives 1.18 but level 11 gives 1.04, so rank drops
			// at the start of each block; level 20 gives 1.229.
			int step = (level-1)%10;
			int block = (level-1)/10;
			rank = 1+parseFloat(step)*(0.02f+parseFloat(block)*0.001f)+parseFloat(block)*0.04f;
		}
		
		
	}

	
	/*********************************************
	 *Ship
	 *********************************************/
	
	class Ship{
		private Shape shape;
		
		/**
		 * RECMAX is the recovery gauge's capacity, SPEED the base move per frame, MAXSHIELD both
		 * the starting shield and the number of ring segments drawn.
		 */
		final float RECMAX = 100;
		final float SPEED = 7;
		final int MAXSHIELD = 5;
		
		float x,y,z;
		float fx,fy,fz;
		float size;
		/**
		 * Five-frame history of position and size with index 0 newest; aim is the unit vector
		 * toward the pointer.
		 */
		float[] px,py,pz,psize;
		float[] aim;
		
		Gun gun;
		
		int shield;
		float recGauge;
		/**
		 * dam drives the shake offset and decays by 1 per frame; damCnt and recCnt run the
		 * 30-frame hit and recovery animations; invTime is the frames left during which damage is
		 * ignored.
		 */
		private float dam;
		int damCnt,recCnt;
		private int invTime;
		boolean recovering;

		public void init(){
			// The constructor builds gun before calling init, since this line needs it.
			gun.init();
			
			aim[0] = 1;
			aim[1] = 0;
			x = 0;
			y = 0;
			z = 0;
			size = 1;
			for(int i = 4;i>=0;i--){
				px[i] = x;
				py[i] = y;
				pz[i] = z;
				psize[i] = size;
			}
			fx = 0;
			fy = 0;
			fz = 0;
			dam = 0;
			damCnt = 0;
			invTime = 0;
			shield = MAXSHIELD;
			recGauge = 0;
			recCnt = 0;
			recovering = false;
		}
		
		public void update(){
			// Shifts the history one slot older before recording the position computed last frame.
			for(int i = 4;1<=i;i--){
				px[i] = px[i-1];
				py[i] = py[i-1];
				pz[i] = pz[i-1];	
				psize[i] = psize[i-1];
			}
			px[0] = this.x;
			py[0] = this.y;
			pz[0] = this.z;
			psize[0] = this.size;
						
			float aimX = pointer.fx;
			float aimY = pointer.fy;
			// Movement depends on distance to the pointer: under dez (70) the ship holds still,
			// from 70 to 150 it moves SPEED (7) per frame, and beyond 150 it moves 14.
			float aimDist = dist(fx,fy,aimX,aimY);	
			float speed = SPEED;
			float dez = speed*10;
			float range = 150;
			// At zero distance aim keeps its previous direction.
			if(0<aimDist){
				aim[0] = (aimX-x)/aimDist;
				aim[1] = (aimY-y)/aimDist;
				if(!(aimDist<dez)){
					if(aimDist<range){
						fx += aim[0]*speed;
						fy += aim[1]*speed;
					}else{
						fx += aim[0]*speed*2;
						fy += aim[1]*speed*2;
					}
				}
			}
			
			float centerDist = dist(fx,fy,field.x,field.y);
			// Outside the field the ship is pulled back onto the rim along its radius: (500, 0)
			// with radius 400 becomes (400, 0).
			if(field.radius<centerDist){
				fx = (fx-field.x)*(field.radius/centerDist)+field.x;
				fy = (fy-field.y)*(field.radius/centerDist)+field.y;
			}

	
			x = field.transX(fx,fy,fz);
			y = field.transY(fx,fy,fz);
			z = field.transZ(fx,fy,fz);
			// Size pulses over 15 frames with amplitude 0.2 times the shield fraction: at full
			// shield it steps from 1.0 down toward 0.81, and at zero shield it stays 0.8.
			size = 0.8f+(15-frameCount%15)/15f*0.2f*max(parseFloat(shield),0)/parseFloat(MAXSHIELD);
		
			// The camera follows the ship before anything is drawn; the pushMatrix after scale is
			// left open and popped by Game.update.
			cam.update();
			cam.setCamera();
			scale(height/480);
			pushMatrix();
			
			// Shake of up to 5 times dam on each axis, applied to the sphere only.
			float rx = dam*random(5);
			float ry = dam*random(5);
			float rz = dam*random(5);
			
			noFill();
	
			// After 30 frames one shield point is restored; meanwhile the sphere shrinks from
			// scale sqrt(291), about 17, down to 1.
			if(recovering){
				recCnt--;
				if(recCnt<=0){
					recovering = false;
					shield++;
				}
				pushMatrix();
				stroke(122);
				translate(x,y,z);
				scale(sqrt(recCnt*10+1));
				sphereDetail(4);
				sphere(20);
				popMatrix();
			}
			// The hit ring grows from scale sqrt(21), about 4.6, to sqrt(601), about 24.5, over
			// damCnt's 30 frames.
			if(damCnt>0){
				damCnt--;
				pushMatrix();
				stroke(122);
				translate(x,y,z);
				scale(sqrt((30-damCnt)*20+1));
				sphereDetail(4);
				sphere(20);
				popMatrix();
			}
			// Brightness is 155 plus 20 per shield point, reaching 255 at full shield.
			stroke(155+max(shield,0)*100/MAXSHIELD);
			translate(x,y,z);
			// Five 72-degree segments of the inner ring, starting at the top and running clockwise
			// on screen; segment i is white while i is below shield, so a shield of 3 lights
			// three.
			for(int i = MAXSHIELD-1;i>=0;i--){
				if(i<shield) stroke(255); else stroke(122);
				arc(0,0,dez*2,dez*2,
					HALF_PI*3+TWO_PI/parseFloat(MAXSHIELD)*parseFloat(i)
					,-HALF_PI+TWO_PI+TWO_PI/parseFloat(MAXSHIELD)*parseFloat(i+1));
			}
			// The outer ring fills clockwise from the top in proportion to recGauge out of RECMAX.
			if(0<recGauge){
				stroke(255);
				arc(0,0,range*2,range*2,HALF_PI*3,HALF_PI*3+TWO_PI/RECMAX*recGauge);
				stroke(122);
				arc(0,0,range*2,range*2,HALF_PI*3+TWO_PI/RECMAX*recGauge,HALF_PI*3+TWO_PI);
			}else{
				stroke(122);
				ellipse(0,0,range*2,range*2);
			}
			stroke(155+max(shield,0)*100/MAXSHIELD);
			translate(rx,ry,rz);
			scale(size);
			sphereDetail(4);
			sphere(20);
			stroke(1);
			
			// Gun runs inside Ship's pushed matrix with the aim just computed, and may pop and
			// push to draw its lock marker.
			gun.update(aim);

			// Both counters tick down once per update and stop at zero.
			if(dam>0) dam--; else dam = 0;
			if(invTime>0) invTime--; else invTime = 0;

		}
		
		//Title用
		public void inTitle(){
			// The ship is pinned at the field centre with a fixed 70-unit inner ring, and there is
			// no movement, history or gun; the drawing otherwise follows update.
			fx = 0;
			fy = 0;
			fz = 0;
			float rx = dam*random(5);
			float ry = dam*random(5);
			float rz = dam*random(5);
			float dez = 70;
			float range = 150;
			x = field.transX(fx,fy,fz);
			y = field.transY(fx,fy,fz);
			z = field.transZ(fx,fy,fz);
			cam.update();
			cam.setCamera();
			scale(height/480);
			size = 0.8f+(15-frameCount%15)/15f*0.2f*max(parseFloat(shield),0)/parseFloat(MAXSHIELD);
	
			noFill();
	
			if(recovering){
				recCnt--;
				if(recCnt<=0){
					recovering = false;
					shield++;
				}
				stroke(122);
				translate(x,y,z);
				pushMatrix();
				scale(sqrt(recCnt*10+1));
				sphereDetail(4);
				sphere(20);
				popMatrix();
			}
			if(damCnt>0){
				damCnt--;
				pushMatrix();
				stroke(122);
				translate(x,y,z);
				scale(sqrt((30-damCnt)*20+1));
				sphereDetail(4);
				sphere(20);
				popMatrix();
			}
			translate(x,y,z);
			for(int i = MAXSHIELD-1;i>=0;i--){
				if(i<shield) stroke(255); else stroke(122);
				arc(0,0,dez*2,dez*2,
					HALF_PI*3+TWO_PI/parseFloat(MAXSHIELD)*parseFloat(i)
					,-HALF_PI+TWO_PI+TWO_PI/parseFloat(MAXSHIELD)*parseFloat(i+1));
			}
			if(0<recGauge){
				stroke(255);
				arc(0,0,range*2,range*2,HALF_PI*3,HALF_PI*3+TWO_PI/RECMAX*recGauge);
				stroke(122);
				arc(0,0,range*2,range*2,HALF_PI*3+TWO_PI/RECMAX*recGauge,HALF_PI*3+TWO_PI);
			}else{
				stroke(122);
				ellipse(0,0,range*2,range*2);
			}
			
			stroke(155+max(shield,0)*100/MAXSHIELD);
			scale(size);
			translate(rx,ry,rz);
			sphereDetail(4);
			sphere(20);
			stroke(1);
	
			if(dam>0) dam--; else dam = 0;
			if(invTime>0) invTime--; else invTime = 0;
		}
		
		
		public void damage(float d){
			// Hits are ignored during invincibility, so several enemies touching the ship in one
			// frame cost one shield point; each hit grants 15 frames, half a second, of immunity.
			if(invTime<=0){
				// Each hit also deals 10 to every enemy, destroying any with 10 or less hp left,
				// such as 5-hp bullets, except those still entering.
				enemyPool.allDamage(10);
				dam += d;
				damCnt = 30;
				shield--;
				System.out.println(shield);
				invTime = 15;
			}
		}
		
		public void recPlus(float rec){
			// Surplus carries over: 98 plus 4.39 from an 80-hp kill triggers recovery and leaves
			// 2.39. While a recovery runs, the gauge keeps filling past RECMAX until the first
			// call after it ends.
			recGauge += rec;
			if(RECMAX<recGauge&&!recovering){
				recovery();
				recGauge -= RECMAX;
			}
		}
		
		//Shieldが最大値以下ならrecovery発動
		public void recovery(){
			// At full shield recPlus still spends the gauge, but nothing is restored.
			if(shield<MAXSHIELD){
				recovering = true;
				recCnt = 30;
			}else{
				shield = MAXSHIELD;
			}
		}
		
		//constructor
		private final void initArrays(){
			px = new float[5];
			py = new float[5];
			pz = new float[5];
			psize = new float[5];
			aim = new float[2];
		}
		
		Ship(){
			initArrays();
			gun = new Gun();
			init();
			float sh[] = {-10,-20,30,40,20,-5,5,30};
			float sv[] = {0,20,30,25,23,15,5,0};
			shape = new Symmentry(sh,sv,4);
		}
	}

	
	/*********************************************
	 *Pointer
	 *********************************************/
	
	class Pointer{
		private Shape shape;
		float x,y,z;
		float fx,fy,fz;
		
		public void init(){
			x = 0;
			y = 0;
			z = 0;
			fx = 0;
			fy = 0;
			fz = 0;
		}
		
		public void update(){
			// The mouse offset from the screen centre, divided by the scene scale and added to the
			// ship position, gives the pointer in field coordinates.
			fx = (float)(mouseX-width/2)/(height/480)+ship.x;
			fy = (float)(mouseY-height/2)/(height/480)+ship.y;
			fz = 0;
			x = field.transX(fx,fy,fz);
			y = field.transY(fx,fy,fz);
			z = field.transZ(fx,fy,fz);	
			float[] sx = shape.x;
			float[] sy = shape.y;
			float[] sz = shape.z;
			
			// Draws a guide line from the ship through the pointer, its direction normalised and
			// stretched by screen size so it reaches past the view.
			float pointerLineDist = dist(x,y,z,ship.x,ship.y,ship.z);
			
			noFill();
			stroke(122);
			line(ship.x,ship.y,ship.z,(x-ship.x)/pointerLineDist*width+ship.x,(y-ship.y)/pointerLineDist*height+ship.y,(z-ship.z)/pointerLineDist*width/2+ship.z);
			
			stroke(255);
			strokeWeight(2);
			
			// Three copies of the shape 120 degrees apart, spinning PI/30 per frame, one full turn
			// every 60 frames.
			translate(x,y,z);
			rotateZ(PI*frameCount/30);
			scale(2);
			for(int i = 0;i<3;i++){
				beginShape(LINE_LOOP);
				for(int j = 0;j<sx.length;j++) vertex(sx[j],sy[j],sz[j]);
				endShape();
				rotateZ(TWO_PI/3);
			}
			strokeWeight(1);
		}
		
		
		//constructor
		Pointer(){
			init();
			
			float[] pposx = {5,10,20};
			float[] pposy = {0,5,0};
			
			// A two-sided Pole from a three-point profile, drawn as the pointer's arms.
			shape = new Pole(pposx,pposy,2);
		}
	}

	/*********************************************
	 *Gun
	 *********************************************/
	
	class Gun{
		private Shape shape;
		/**
		 * lock is the enemy that shots currently aim at; bulCnt is the frames of fire left.
		 */
		Enemy lock;
		private int bulCnt;
		
		public void init(){
			bulCnt=0;
			lock = null;
		}
	
		public void update(float[] aim){
			// A held button keeps bulCnt at 10; after release it counts from 9 down to 0, so ten
			// more shots follow. It starts at 0, so a new game fires nothing until pressed.
			bulCnt--;
	
			if(mousePressed){
				bulCnt = 10;
			}else{
				// Letting go drops the lock and marks all current shots released, so they can no
				// longer supply a lock.
				lock = null;
				shotPool.release();
			}
			
			float[] rand = new float[2];
			// Spread: aim rotated by a random angle within about 12 degrees (TWO_PI/30) either
			// way.
			float rad = TWO_PI*(1-random(2))/30;
				rand[0] = aim[0]*cos(rad)+aim[1]*sin(rad);
				rand[1] = aim[1]*cos(rad)-aim[0]*sin(rad);
			
			if(bulCnt>=0){
				// A live, undestroyed lock gets shots aimed straight at it at speed 40; otherwise
				// the shot uses the spread and a dead lock is dropped.
				if(lock!=null){
					if(lock.isExist()&&!lock.destroyed){
						float dist = dist(ship.fx,ship.fy,lock.fx,lock.fy);
					
						shotPool.shot(ship.fx,ship.fy,(lock.fx-ship.fx)/dist*40,(lock.fy-ship.fy)/dist*40);
					}else{
						shotPool.shot(ship.fx,ship.fy,rand[0]*40,rand[1]*40);
						lock = null;
					}
				}else{
					shotPool.shot(ship.fx,ship.fy,rand[0]*40,rand[1]*40);
				}
			}
			
			// Pop and push return to the matrix Ship.update pushed after setting camera and scale,
			// so the 80-unit square marks the lock's screen position, including its shake offset.
			if(lock != null){
				popMatrix();
				pushMatrix();
				stroke(255);
				noFill();
				translate(lock.x+lock.sx,lock.y+lock.sy,lock.z+lock.sz);
				strokeWeight(4);
				rect(-40,-40,80,80);	
				strokeWeight(1);
			}
		
		}
		
		//constructor
		Gun(){
			float[] shx = {-10,0,18,30};
			float[] shy = {0,10,6,0};
			
			shape = new Pole(shx,shy,5);
		}
		
	}

	
	/*********************************************
	 *ShotPool
	 *********************************************/
	
	class ShotPool{
		/**
		 * Raw list of Shot; init clears it in place if it already exists.
		 */
		private ArrayList shots;
		
		public void init(){
			if(shots!=null){
				shots.clear();	
			}else{
				shots = new ArrayList();
			}
		}
		
		public void shot(float fx,float fy,float fvx,float fvy){
			Shot s = new Shot(fx,fy,fvx,fvy);
			shots.add(s);
		}

		public void update(){
			Enemy newLock = null;
			// Backward iteration allows removal in place; each pop and push resets the matrix to
			// the camera and scale view before a shot draws itself.
			for(int i = shots.size()-1;i>=0;i--){
				Shot s = (Shot)shots.get(i);
				popMatrix();
				pushMatrix();
				Enemy lock = s.update();
				// When several shots hit, the last one checked, the oldest shot, supplies the
				// candidate lock.
				if(lock != null) newLock = lock;
				if(!s.isExist()) shots.remove(i);
			}
			
			// A new lock is adopted only when the gun has none, so a lock lasts until it dies or
			// the button is released.
			if(ship.gun.lock == null){
				if(newLock != null)ship.gun.lock = newLock;
			}
			
		}
		
		public void release(){
			// Called on every frame the button is up; shots fired afterwards are marked on the
			// next such call.
			for(int i = shots.size()-1;i>=0;i--){
				Shot s = (Shot)shots.get(i);
				s.release();
			}
		}
		
		//constructor
		ShotPool(){
			init();
		}
		
	}
	
	/*********************************************
	 *Shot
	 *********************************************/
	
	class Shot{
		/**
		 * ring is drawn on the first update only and shape afterwards; cnt counts updates.
		 */
		private Shape shape,ring;
		float fx,fy,fz;
		float x,y,z,vx,vy,vz;
		float power;
		private boolean exist,released;
		private int cnt;
		
		public Enemy update(){
			Enemy lock = null;
			fx+=vx;
			fy+=vy;
			x = field.transX(fx,fy,fz);
			y = field.transY(fx,fy,fz);
			z = field.transZ(fx,fy,fz);
			
			float[] sx;
			float[] sy;
			float[] sz;
			if(cnt==0){
				sx = ring.x;
				sy = ring.y;
				sz = ring.z;
			}else{
				sx = shape.x;
				sy = shape.y;
				sz = shape.z;
			}

			stroke(255);
			noFill();
			
			translate(x,y,z);
			// Orients along the velocity; atan covers only -90 to 90 degrees, so PI is added when
			// vx is not positive.
			if(vx>0)
				rotateZ(atan(vy/vx));
			else
				rotateZ(atan(vy/vx)+PI);
			rotateX(PI*frameCount/20);
			
			beginShape(LINE_LOOP);
			for(int i = 0;i<sx.length;i++) vertex(sx[i],sy[i],sz[i]);
			endShape();
			for(int i = enemyPool.enemies.size()-1;i>=0;i--){
				Enemy e = (Enemy)enemyPool.enemies.get(i);
				// Hit test in screen space against SHOT_SIZE plus the enemy's largeness.
				if(dist(e.x,e.y,e.z,x,y,z)<SHOT_SIZE+e.largeness){
					// damage returns the enemy's hp before the hit, or 0 while it enters or after
					// it is destroyed. The shot stops only if that hp was at least its power of 2,
					// so it passes through 1-hp bullets and entering enemies, and it keeps testing
					// the rest of the list this frame.
					float dam = e.damage(power);
					if(power<=dam){
						vanish();
						if(!released) lock = e;
					}
				}
			}
			// exist turns false on the update where cnt is 61, so a shot runs 62 updates, about
			// 2,480 units at speed 40.
			if(cnt>60) exist = false;
			cnt++;
			
			return lock;
		}
		
		
		public void vanish(){
			exist = false;
		}
		
		public boolean isExist(){
			return exist;
		}
		public void release(){
			released = true;
		}
		
		//constructor
		Shot(float fx,float fy,float vx,float vy){
			this.fx = fx;
			this.fy = fy;	
			fz = 0;
			x = field.transX(this.fx,this.fy,fz);
			y = field.transY(this.fx,this.fy,fz);
			z = field.transZ(this.fx,this.fy,fz);
			this.vx = vx;
			this.vy = vy;
			
			exist = true;
			released = false;
			cnt = 0;
			power = SHOT_MAXPOWER;
			// Templates are built once and shared; each shot gets its own clone.
			if(SHOT_SHAPE == null){
				float[] lx = {-30,0,10,20,30,40};
				float[] ly = {0,10,15,20,15,5};
				SHOT_SHAPE = new Pole(lx,ly,6);
			}
			shape = (Shape)SHOT_SHAPE.clone();
			
			if(SHOT_RING_SHAPE == null){
				float[] lx = {0,5,0,-5,0};
				float[] ly = {30,40,50,40,30};
				SHOT_RING_SHAPE = new Pole(lx,ly,8);
			}
			ring = (Shape)SHOT_RING_SHAPE.clone();
		}
		
	}
	
	/**
	 * Type ids, used both as Stage's spawn-pattern ids and as the class selector in addEnemy.
	 */
	final int BULLET = 0;
	final int MISSILE = 1;
	final int BOUND = 2;
	final int THREEWAY = 3;
	final int FOURWAY = 4;
	final int SCATTER = 5;
	final int PLANE = 6;
	final int NIGHTWING = 7;	
	final int ICEBERG = 8;	
	final int SWINE = 9;	
	
	/**
	 * Per-type shape templates, null until the first enemy of that type is built, then cloned and
	 * scaled per instance.
	 */
	Shape BULLET_SHAPE;
	Shape MISSILE_SHAPE;
	Shape BOUND_SHAPE;
	Shape THREEWAY_SHAPE;
	Shape FOURWAY_SHAPE;
	Shape SCATTER_SHAPE;
	Shape PLANE_SHAPE;
	Shape NIGHTWING_SHAPE;	
	Shape ICEBERG_SHAPE;	
	Shape SWINE_SHAPE;
	
	Shape SHOT_SHAPE;
	Shape SHOT_RING_SHAPE;
	/**
	 * Damage each shot deals per hit, and its hit radius.
	 */
	float SHOT_MAXPOWER = 2,SHOT_SIZE = 20;
	
	
	/*********************************************
	 *EnemyPool
	 *********************************************/
	
	class EnemyPool{
		private ArrayList enemies;
		
		public void init(){
			if(enemies!=null){
				enemies.clear();	
			}else{
				enemies = new ArrayList();
			}
		}
		
		/**
		 * parent is null for Stage spawns and the firing enemy for children; each call needs a
		 * fresh Moving, since a Moving holds one enemy.
		 */
		public void addEnemy(Enemy parent,int type,Moving m,float maxhp,float fx,float fy,float fz,float vx,float vy){
			Enemy e;
			switch(type){
				case BULLET:
					e = new Bullet(parent,m,maxhp,fx,fy,fz,vx,vy);
					break;

				case MISSILE:
					e = new Missile(parent,m,maxhp,fx,fy,fz,vx,vy);
					break;
				
				case BOUND:
					e = new Bound(parent,m,maxhp,fx,fy,fz,vx,vy);
					break;

				case THREEWAY:
					e = new Threeway(parent,m,maxhp,fx,fy,fz,vx,vy);
					break;
					
				case FOURWAY:
					e = new Fourway(parent,m,maxhp,fx,fy,fz,vx,vy);
					break;

				case SCATTER:
					e = new Scatter(parent,m,maxhp,fx,fy,fz,vx,vy);
					break;
					
				case PLANE:
					e = new Plane(parent,m,maxhp,fx,fy,fz,vx,vy);
					break;
					
				case NIGHTWING:
					e = new Nightwing(parent,m,maxhp,fx,fy,fz,vx,vy);
					break;
					
				case ICEBERG:
					e = new Iceberg(parent,m,maxhp,fx,fy,fz,vx,vy);
					break;
					
				case SWINE:
					e = new Swine(parent,m,maxhp,fx,fy,fz,vx,vy);
					break;
					
				default:
					e = null;
					break;
			}
			// set runs after construction, so the Moving is bound only once its enemy exists.
			m.set(e);
			enemies.add(e);
		}

		public void update(){
			// Enemies spawned by attack during this loop are appended past the current index and
			// first update next frame; backward iteration keeps removal in place.
			for(int i = enemies.size()-1;i>=0;i--){
				Enemy e = (Enemy)enemies.get(i);
				popMatrix();
				pushMatrix();
				e.update();
				if(!e.isExist()) enemies.remove(i);
			}
		}
		
		/**
		 * Damages every enemy, including ones still entering, which ignore it.
		 */
		public void allDamage(float dam){
			for(int i = enemies.size()-1;i>=0;i--){
				Enemy e = (Enemy)enemies.get(i);
				e.damage(dam);
			}
		}
		
		//constructor
		EnemyPool(){
			init();
		}
		
	}
	
	/*********************************************
	 *Enemy
	 *********************************************/
	
	abstract class Enemy{
		/**
		 * Stage spawns (parent null) draw with thicker lines and refund spawn budget when
		 * destroyed.
		 */
		Shape shape;
		Enemy parent;
		Moving moving;
		float fx,fy,fz;
		float x,y,z;
		float vx,vy;
		float sx,sy,sz;
		/**
		 * largeness is the contact and hit radius, set from maxhp in the constructor; power is the
		 * damage dealt to the ship on contact.
		 */
		float largeness;
		float power;
		float maxhp,hp;
		/**
		 * Frame lengths of an attack burst, of the pause between bursts, and of life before timing
		 * out; a vanishTerm of 0 or less never times out.
		 */
		int attackTerm,reloadTerm,vanishTerm;

		/**
		 * start is true while the enemy enters the field: it cannot be hurt, does not hurt the
		 * ship and ignores its Moving.
		 */
		boolean start;
		
		private int attackCnt,reloadCnt,attackTimes;
		private float dam;
		
		private boolean exist,destroyed,attacking,vanished;
		
		private int vanCnt;
		int cnt;
		
		public abstract void attack(int times,int count);
		public abstract void bonk(float dist);
		public abstract void roll();

		public void update(){		
			// Timing out uses vanish, which plays the shrinking animation without any reward.
			if(0<vanishTerm&&vanishTerm<=cnt) vanish();
			
			if(vanished){ 
				// After vanishing, the enemy is drawn for about 31 more frames before the pool
				// removes it.
				if(30<vanCnt) this.setExist(false);
				vanCnt++;
			} else if(start){
				float s = dist(fx,fy,field.x,field.y);
				// Entering: outside the rim the position shrinks 1% per frame toward the centre;
				// inside, fz steps 5 per frame toward 0, and start ends on reaching it.
				if(field.radius<s){
					fx *= 0.99f;
					fy *= 0.99f;
				}else{
					if(5<abs(fz)){
						fz-=fz/abs(fz)*5;
					}else{
						fz = 0;
						start = false;
					}
				}
			}else{
				// attacking is true from construction, so attack runs first with counts 1 through
				// attackTerm+1, then pauses reloadTerm+1 frames. With attackTerm 0 the attack gets
				// one frame and never returns.
				if(attacking){
					attackCnt++;
					attack(attackTimes,attackCnt);
					if(attackTerm<attackCnt){
						attacking = false;
						attackCnt = 0;
						attackTimes++;
					}
				}else{
					reloadCnt++;
					if(reloadTerm<reloadCnt){
						if(0<attackTerm) attacking = true;
						reloadCnt = 0;
					}
				}
				// The Moving classes shown advance the enemy only while it is not attacking, so
				// enemies hold position while firing.
				moving.update(attacking);
			
				float fieldDist = dist(fx,fy,field.x,field.y);
				// What leaving the field does is left to each subclass's bonk.
				if(field.radius<fieldDist) bonk(fieldDist);
				// Contact is tested in screen space against largeness; Ship.damage ignores hits
				// during its invincible frames.
				float s = dist(ship.x,ship.y,ship.z,x,y,z);
				if(s<largeness) ship.damage(power);
				
			}
			x = field.transX(fx,fy,fz);
			y = field.transY(fx,fy,fz);
			z = field.transZ(fx,fy,fz);	
				float[] shx = shape.x;
				float[] shy = shape.y;
				float[] shz = shape.z;
			
				// Shake scales with the last damage taken; sx, sy and sz are kept so Gun can draw
				// its lock marker at the shaken spot.
				sx = dam*random(5);
				sy = dam*random(5);
				sz = dam*random(5);
			
				noFill();
				translate(x+sx,y+sy,z+sz);
				
				roll();
				
			// Dying animations: a destroyed enemy swells from scale 1 to about 10, a timed-out one
			// shrinks from 1 to about 0, both over vanCnt's 30 frames.
			if(start) stroke(122);
			else if(vanished){
				if(destroyed){
					stroke(122);
					scale(1+(900-(30-vanCnt)*(30-vanCnt))/100f);
					
				}else{
					stroke(122);
					scale(1-(900-(30-vanCnt)*(30-vanCnt))/900f);
				}
			}else{
				stroke(255);
			}
			
			if(parent==null) strokeWeight(2);else strokeWeight(1);
				beginShape(LINE_LOOP);
				for(int i = 0;i<shx.length;i++) vertex(shx[i],shy[i],shz[i]);
				endShape();
			strokeWeight(1);
			
			if(dam>0) dam--; else dam = 0;
			
			cnt++;
		}

		public void setExist(boolean b){
			exist = b;
		}
		public void destroy(){
			float r;
			
			// Stage spawns refund budget: wait drops by maxhp*rank/2, 40 for an 80-hp enemy at
			// rank 1, bringing the next burst sooner. The gauge reward is ln(maxhp+1), 4.39 for 80
			// hp, and a tenth of that for children.
			if(parent==null){
				stage.wait -= maxhp*stage.rank/2;
				r = log(maxhp+1);
			}else{
				r = log(maxhp+1)/10;
			}
			ship.recPlus(r);
			destroyed = true;
			vanished = true;
		}

		public void vanish(){
			// Gives no reward and marks the enemy not destroyed, which selects the shrinking
			// animation.
			destroyed = false;
			vanished = true;
		}
		public boolean isExist(){
			return exist;
		}
		
		public float damage(float d){
			// Returns hp before the hit so Shot can tell whether the hit was absorbed; hp may go
			// below zero, and destroy fires once because destroyed blocks later hits.
			float dam;
			if(start||destroyed) dam = 0;
			else{
				dam = hp;
				hp -= d;
				this.dam = d;
				if(hp<=0) this.destroy();
			}
			return dam;
		}
		
		public float aim(){
			// Heading of the velocity, used by roll to face the direction of travel.
			return atan2(vy,vx);
		}
		
		//constructor
		Enemy(Enemy parent,Moving m,float maxhp,float fx,float fy,float fz,float vx,float vy){
			this.parent = parent;
			this.moving = m;
			this.fx = fx;
			this.fy = fy;
			this.fz = fz;
			this.vx = vx;
			this.vy = vy;
			
			this.maxhp = maxhp;
			hp = this.maxhp;
			// largeness is 15 for maxhp under 5, else 15 plus 5*sqrt(maxhp-4): 20 hp gives 35 and
			// 80 hp about 58.6.
			if(this.maxhp<5) largeness = 15; else largeness = sqrt(this.maxhp-4)*5+15;
			x = field.transX(fx,fy,fz);
			y = field.transY(fx,fy,fz);
			z = field.transZ(fx,fy,fz);
			
			exist = true;
			destroyed = false;
			vanished = false;
			start = true;
			// Every enemy begins in the entering phase and opens with an attack burst once it
			// arrives.
			attacking = true;
			attackCnt = 0;
			reloadCnt = 0;
			attackTimes = 0;
			dam = 0;
			cnt = 0;
			vanCnt = 0;
		}
	}
	
	/*********************************************
	 *Moving
	 *********************************************/
	
	abstract class Moving{
		Enemy enemy;
		/**
		 * Binds the enemy and runs the init hook; EnemyPool calls this right after construction.
		 */
		public void set(Enemy e){
			enemy = e;
			init();
		}
		public void init(){
			
		}
		public abstract void update(boolean a);
	}
	
	class Straight extends Moving{

		public void update(boolean a){
			// Moves along the fixed velocity, pausing while the enemy attacks.
			if(!a){
				enemy.fx += enemy.vx;
				enemy.fy += enemy.vy;
			}
		}
		
	}
	
	class Homing extends Moving{
		
		float si,co;

		public void update(boolean a){
			// The sign of the cross product of velocity and the direction to the ship picks the
			// turn: negative rotates by -rad, otherwise by +rad. Rotation keeps speed, so at 2
			// degrees a 90-degree turn takes 45 frames. It turns every frame but advances only
			// when not attacking.
			if((ship.fx-enemy.fx)*(-enemy.vy)+(ship.fy-enemy.fy)*enemy.vx<0){
				float t = enemy.vx;
				enemy.vx = t*co+enemy.vy*si;
				enemy.vy = -t*si+enemy.vy*co;
			}else{
				float t = enemy.vx;
				enemy.vx = t*co-enemy.vy*si;
				enemy.vy = t*si+enemy.vy*co;
			}
			if(!a){
				enemy.fx += enemy.vx;
				enemy.fy += enemy.vy;
			}
		}
		
		Homing(float rad){
			si = sin(rad);
			co = cos(rad);
		}
	}
	
	class Dart extends Moving{
		
		float si,co;

		public void update(boolean a){
			// Moves straight while not attacking; while attacking it stands still and turns toward
			// the ship by rad per frame, so an Iceberg (31 attack frames, 2 degrees) re-aims by up
			// to 62 degrees per burst.
			if(!a){
				enemy.fx += enemy.vx;
				enemy.fy += enemy.vy;
			}else if((ship.fx-enemy.fx)*(-enemy.vy)+(ship.fy-enemy.fy)*enemy.vx<0){
				float t = enemy.vx;
				enemy.vx = t*co+enemy.vy*si;
				enemy.vy = -t*si+enemy.vy*co;
			}else{
				float t = enemy.vx;
				enemy.vx = t*co-enemy.vy*si;
				enemy.vy = t*si+enemy.vy*co;
			}

		}
		
		Dart(float rad){
			si = sin(rad);
			co = cos(rad);
		}
		
	}
	
	/*********************************************
	 *Bullet
	 *********************************************/
	
	class Bullet extends Enemy{
		public void attack(int times,int count){
		
		}
		
		/**
		 * Leaving the field removes the bullet through vanish.
		 */
		public void bonk(float dist){
			vanish();
		}
		
		public void roll(){
			rotateZ(aim());
			rotateX(TWO_PI*(cnt%60)/60);
		}
		
		//constructor
		Bullet(Enemy parent,Moving m,float maxhp,float fx,float fy,float fz,float vx,float vy){
			super(parent,m,maxhp,fx,fy,fz,vx,vy);
			reloadTerm = 0;
			attackTerm = 0;
			// -1 disables the timeout, so a bullet lasts until destroyed or until it leaves the
			// field.
			vanishTerm = -1;
			power = 5;

			if(BULLET_SHAPE == null){
				float[] lx = {-2.2f,-0.8f,0,0.8f,1f};
				float[] ly = {0,0.6f,1f,0.6f,0};
				BULLET_SHAPE = new Pole(lx,ly,6);
			}
			shape = (Shape)BULLET_SHAPE.clone();
			// The unit-sized template is scaled by largeness, so more hp means a bigger model.
			shape.multi(largeness);
			
		}
	}

	/*********************************************
	 *Missile
	 *********************************************/
	
	class Missile extends Enemy{
		public void attack(int times,int count){
		
		}
		
		public void bonk(float dist){
			
		}
		
		public void roll(){
			rotateZ(aim());
			rotateX(TWO_PI*(cnt%60)/60);
		}
		
		//constructor
		Missile(Enemy parent,Moving m,float maxhp,float fx,float fy,float fz,float vx,float vy){
			super(parent,m,maxhp,fx,fy,fz,vx,vy);
			reloadTerm = 0;
			attackTerm = 0;
			// Times out after 300 frames, ten seconds; its bonk does nothing, so it can leave the
			// field.
			vanishTerm = 300;
			power = 10;

			if(MISSILE_SHAPE == null){
				float[] lx = {-1,-1.5f,-1,-0.5f,0,2,2.5f};
				float[] ly = {0,1,0.7f,0.3f,1,0.7f,0};
				MISSILE_SHAPE = new Pole(lx,ly,6);
			}
			shape = (Shape)MISSILE_SHAPE.clone();
			shape.multi(largeness);
			
		}
		
	}
	
	
	/*********************************************
	 *Bound
	 *********************************************/
	
	class Bound extends Enemy{
		public void attack(int times,int count){
		
		}
		
		public void bonk(float dist){
			// Reflects off the rim: the new heading is 2*rad - dir + PI, a mirror across the
			// radius, so a bound moving straight out along +x (dir 0 at rad 0) turns straight back
			// to heading PI. Position is then put back on the rim.
			float speed = dist(0,0,vx,vy);
			float rad = atan2(fy,fx);
			float dir = atan2(vy,vx);
			vx = -speed*cos(2*rad-dir);
			vy = -speed*sin(2*rad-dir);
			
			fx = fx/dist*field.radius;
			fy = fy/dist*field.radius;
			
		}
		
		public void roll(){
			rotateY(HALF_PI);
			rotateX(TWO_PI*(cnt%60)/60);
		}
		
		//constructor
		Bound(Enemy parent,Moving m,float maxhp,float fx,float fy,float fz,float vx,float vy){
			super(parent,m,maxhp,fx,fy,fz,vx,vy);
			reloadTerm = 0;
			attackTerm = 0;
			vanishTerm = 600;
			power = 5;
			
			if(BOUND_SHAPE == null){
				float[] lx = {-1,0,1};
				float[] ly = {0,1,0};
				BOUND_SHAPE = new Pole(lx,ly,6);
			}
			shape = (Shape)BOUND_SHAPE.clone();
			shape.multi(largeness);
			
		}
		
	}
	
	
	/*********************************************
	 *ThreeWay
	 *********************************************/
	
	class Threeway extends Enemy{
		public void attack(int times,int count){
			// Counts run 1 to 31, so this fires at 1 and 31: a 30-hp straight bullet at the ship
			// at speed 5 and two 10-hp homing missiles 60 degrees to either side at speed 3.
			if(count%30==1){
				float dir = atan2(ship.fy-fy,ship.fx-fx);
				enemyPool.addEnemy(this,BULLET,new Straight(),30,
					fx,fy,fz,5*cos(dir),5*sin(dir));
				enemyPool.addEnemy(this,MISSILE,new Homing(radians(1)),10,
					fx,fy,fz,3*cos(dir+PI/3f),3*sin(dir+PI/3f));
				enemyPool.addEnemy(this,MISSILE,new Homing(radians(1)),10,
					fx,fy,fz,3*cos(dir-PI/3f),3*sin(dir-PI/3f));
			}
		}
		
		public void bonk(float dist){
		
		}
		
		public void roll(){
			rotateY(HALF_PI);
			rotateX(TWO_PI*(cnt%60)/60);
		}
		
		//constructor
		Threeway(Enemy parent,Moving m,float maxhp,float fx,float fy,float fz,float vx,float vy){
			super(parent,m,maxhp,fx,fy,fz,vx,vy);
			reloadTerm = 60;
			attackTerm = 30;
			vanishTerm = 600;
			power = 10;

			if(THREEWAY_SHAPE == null){
				float[] lx = {-1.2f,-1f,-0.6f,0,0.6f,1f,1.2f};
				float[] ly = {0,0.5f,0.8f,1f,0.8f,0.5f,0};
				THREEWAY_SHAPE = new Pole(lx,ly,6);
			}
			shape = (Shape)THREEWAY_SHAPE.clone();
			shape.multi(largeness);
			
		}
		
	}

	
	/*********************************************
	 *FourWay
	 *********************************************/
	
	class Fourway extends Enemy{
		public void attack(int times,int count){
			if(count%30==1){
				// Fires at counts 1 and 31: four 10-hp bounds at right angles at speed 5, the
				// cross rotated by cnt so it turns a full circle over 180 frames.
				float a = TWO_PI*(cnt%180)/180;
				enemyPool.addEnemy(this,BOUND,new Straight(),10,
					fx,fy,fz,5*cos(a),5*sin(a));
				enemyPool.addEnemy(this,BOUND,new Straight(),10,
					fx,fy,fz,5*cos(a+HALF_PI),5*sin(a+HALF_PI));
				enemyPool.addEnemy(this,BOUND,new Straight(),10,
					fx,fy,fz,5*cos(a+PI),5*sin(a+PI));
				enemyPool.addEnemy(this,BOUND,new Straight(),10,
					fx,fy,fz,5*cos(a-HALF_PI),5*sin(a-HALF_PI));
			}
		}
		
		
		public void bonk(float dist){
		
		}
		
		public void roll(){
			rotateY(HALF_PI);
			rotateX(TWO_PI*(cnt%180)/180);
		}
		
		//constructor
		Fourway(Enemy parent,Moving m,float maxhp,float fx,float fy,float fz,float vx,float vy){
			super(parent,m,maxhp,fx,fy,fz,vx,vy);
			reloadTerm = 60;
			attackTerm = 30;
			vanishTerm = 600;
			power = 10;

			if(FOURWAY_SHAPE == null){
				float[][] lx = {
					{-1.2f,-0.6f,0,0.6f,1.2f},
					{-0.4f,-0.4f,-0.4f,0.4f,0.4f}
				};
				float[][] ly = {
					{0,0.6f,1.2f,0.6f,0},
					{0.4f,0.4f,0.4f,0.4f,0.4f}
				};
				FOURWAY_SHAPE = new Pole(lx,ly,8);
			}
			shape = (Shape)FOURWAY_SHAPE.clone();
			// Drawn 1.5 times larger than largeness alone would give.
			shape.multi(largeness*1.5f);
			
		}
		
	}

	
	/*********************************************
	 *Scatter
	 *********************************************/
	
	class Scatter extends Enemy{
		public void attack(int times,int count){
			// Fires at counts 10, 20 and 30: a fan of 1-hp bullets at speed 3 spreading about 60
			// degrees each side of its heading, 6 degrees apart; the running sin and cos are
			// rotated before each spawn, so the first bullet is one step past -60 degrees.
			if(count%10==0){
				float dev = TWO_PI/60;
				float dir = atan2(vy,vx);
				float sin = sin(dir-PI/3);
				float cos = cos(dir-PI/3);
				float si = sin(dev);
				float co = cos(dev);
				for(float a = -PI/3;a<=PI/3;a+=dev){
					float t = cos;
					cos = cos*co-sin*si;
					sin = t*si+sin*co;
					enemyPool.addEnemy(this,BULLET,new Straight(),1,
						fx,fy,fz,3*cos,3*sin);
				}
			}
		}
		
		public void bonk(float dist){
		
		}
		
		public void roll(){
			rotateZ(aim());
			rotateX(TWO_PI*(cnt%60)/60);
		}
		
		//constructor
		Scatter(Enemy parent,Moving m,float maxhp,float fx,float fy,float fz,float vx,float vy){
			super(parent,m,maxhp,fx,fy,fz,vx,vy);
			reloadTerm = 60;
			attackTerm = 30;
			vanishTerm = 600;
			power = 10;

			if(SCATTER_SHAPE == null){
				float[][] lx = {
					{-0.6f,-1f,-0.6f,1f,0.4f},
					{-0.6f,0,0,0,0.4f}
				};
				float[][] ly = {
					{0,0.5f,1f,0.4f,0},
					{0,0.6f,0.6f,0.6f,0}
				};
				SCATTER_SHAPE = new Pole(lx,ly,6);
			}
			shape = (Shape)SCATTER_SHAPE.clone();
			shape.multi(largeness);
			
		}
		
	}

	/*********************************************
	 *Plane
	 *********************************************/
	
	class Plane extends Enemy{
		public void attack(int times,int count){
			// Fires at counts 20, 25 and 30: 5-hp bullets straight ahead at speed 6.
			if(count%5==0&&15<count){
				float rad = dist(0,0,vx,vy);
				enemyPool.addEnemy(this,BULLET,new Straight(),5,fx,fy,fz,6*vx/rad,6*vy/rad);
				
			}
		}
		
		public void bonk(float dist){
		
		}
		
		public void roll(){
			rotateZ(aim());
		}
		
		//constructor
		Plane(Enemy parent,Moving m,float maxhp,float fx,float fy,float fz,float vx,float vy){
			super(parent,m,maxhp,fx,fy,fz,vx,vy);
			reloadTerm = 60;
			attackTerm = 30;
			vanishTerm = 600;
			power = 10;

			if(PLANE_SHAPE == null){
				float[][] lx = {
					{-1,-0.8f,-0.6f,0.2f,1.4f},
					{-1,-1,-0.6f,0.2f,0.2f}
				};
				float[][] ly = {
					{0,0.8f,1.2f,0.6f,0},
					{0.2f,0.2f,0.4f,0.2f,0.2f}
				};
				PLANE_SHAPE = new Pole(lx,ly,4);
			}
			shape = (Shape)PLANE_SHAPE.clone();
			shape.multi(largeness);
			
		}
		
	}
	
	/*********************************************
	 *NightWing
	 *********************************************/
	class Nightwing extends Enemy{
		public void attack(int times,int count){
			// attackTerm 60 gives counts 1 to 61: seven bullets at 21, 24 and so on to 39, forward
			// at speed 8, then at 55 one 20-hp homing missile fired backwards at speed 5.
			if(20<count&&count<40){
				if(count%3==0){
					float rad = dist(0,0,vx,vy);
					enemyPool.addEnemy(this,BULLET,new Straight(),5,fx,fy,fz,8*vx/rad,8*vy/rad);
				}
			}else if(count==55){
				float rad = dist(0,0,vx,vy);
				enemyPool.addEnemy(this,MISSILE,new Homing(radians(2)),20,fx,fy,fz,-5*vx/rad,-5*vy/rad);
			}
		}
		
		public void bonk(float dist){
		
		}
		
		public void roll(){
			rotateZ(aim());
			// The -90-degree tilt about Y unwinds linearly between cnt 80 and 110.
			rotateY(-HALF_PI*max(1-max(cnt-80,0)/30f,0));
			rotateX(TWO_PI*(cnt%60)/60);
		}
		
		//constructor
		Nightwing(Enemy parent,Moving m,float maxhp,float fx,float fy,float fz,float vx,float vy){
			super(parent,m,maxhp,fx,fy,fz,vx,vy);
			reloadTerm = 60;
			attackTerm = 60;
			vanishTerm = 600;
			power = 10;

			if(NIGHTWING_SHAPE == null){
				float[][] lx = {
					{0,0.2f,0,-1f,0.8f,1f,0.9f,0.7f},
					{0,0.2f,0.2f,0.2f,0.5f,0.5f,0.5f,0}
				};
				float[][] ly = {
					{0,0.4f,0.8f,1.2f,1f,0.6f,0.2f,0},
					{0,0.3f,0.5f,0.6f,0.5f,0.5f,0.3f,0}
				};
				NIGHTWING_SHAPE = new Pole(lx,ly,8);
			}
			shape = (Shape)NIGHTWING_SHAPE.clone();
			shape.multi(largeness);
			
		}
		
	}

	/*********************************************
	 *Iceberg
	 *********************************************/
	class Iceberg extends Enemy{
		public void attack(int times,int count){
			// Fires at counts 10, 20 and 30: 5-hp bounds aimed at the ship at speed 5.
			if(count%10==0){
				float rad = dist(fx,fy,ship.fx,ship.fy);
				enemyPool.addEnemy(this,BOUND,new Straight(),5,fx,fy,fz,5*(ship.fx-fx)/rad,5*(ship.fy-fy)/rad);
			}
		}
		
		public void bonk(float dist){
		
		}
		
		public void roll(){
			rotateY(-HALF_PI);
			rotateX(TWO_PI*(cnt%60)/60);
		}
		
		//constructor
		Iceberg(Enemy parent,Moving m,float maxhp,float fx,float fy,float fz,float vx,float vy){
			super(parent,m,maxhp,fx,fy,fz,vx,vy);
			reloadTerm = 60;
			attackTerm = 30;
			vanishTerm = 600;
			power = 10;

			if(ICEBERG_SHAPE == null){
				float[][] lx = {
					{0,-0.5f,0,1f,0},
					{0}
				};
				float[][] ly = {
					{0,0.5f,1f,0.5f,0},
					{0.5f}
				};
				ICEBERG_SHAPE = new Pole(lx,ly,8);
			}
			shape = (Shape)ICEBERG_SHAPE.clone();
			shape.multi(largeness);
			
		}
		
	}
	
	
	/*********************************************
	 *Swine
	 *********************************************/
	class Swine extends Enemy{
		/**
		 * No shots; with the Dart that Stage gives it, its attack phases only make it stop and
		 * turn toward the ship.
		 */
		public void attack(int times,int count){
			
		}
		
		public void bonk(float dist){
		
		}
		
		public void roll(){
			rotateZ(aim());
			rotateX(TWO_PI*(cnt%60)/60);
		}
		
		//constructor
		Swine(Enemy parent,Moving m,float maxhp,float fx,float fy,float fz,float vx,float vy){
			super(parent,m,maxhp,fx,fy,fz,vx,vy);
			reloadTerm = 45;
			attackTerm = 20;
			vanishTerm = 600;
			power = 10;

			if(SWINE_SHAPE == null){
				float[][] lx = {
					{-1f,-0.8f,-0.6f,0.2f,1.2f,0.2f},
			        {-1f,-0.8f,-0.6f,0.2f,0.4f,0.4f}
				};
				float[][] ly = {
					{0,0.8f,1.2f,0.6f,0.3f,0},
			        {0,0.4f,0.6f,0.4f,0.4f,0.2f}
				};
				SWINE_SHAPE = new Pole(lx,ly,4);
			}
			shape = (Shape)SWINE_SHAPE.clone();
			shape.multi(largeness);
			
		}
		
	}
	
	
	

	/*********************************************
	 *Field
	 *********************************************/
	
	class Field{
		float x,y,z;
		float radius;
		
		public void init(){
			// Default radius 400 with the centre at the origin; Stage's spawn circles and the ship
			// clamp derive from radius.
			radius = 400;
			x = 0;
			y = 0;
			z = 0;
		}
		
		public void update(){

			stroke(255);
			noFill();
			// Line weight grows by 1 every 100 levels through integer division.
			strokeWeight((stage.level-1)/100+1);
			// The rim doubles as a level meter: (level-1)%100 percent of the circle is white from
			// the top, so level 26 lights a quarter; at levels 1, 101 and so on it is a plain grey
			// circle.
			if(stage.level>0&&(stage.level-1)%100!=0){
				stroke(255);
				arc(0,0,radius*2,radius*2,HALF_PI*3,HALF_PI*3+TWO_PI/100*((stage.level-1)%100));
				stroke(122);
				arc(0,0,radius*2,radius*2,HALF_PI*3+TWO_PI/100*((stage.level-1)%100),HALF_PI*3+TWO_PI);
			}else{
				stroke(122);
				ellipse(x,y,radius*2,radius*2);
			}
			strokeWeight(1);
		}
		
		/**
		 * Field to screen is a pure offset by the field position; with the field at the origin
		 * both coordinate sets match.
		 */
		public float transX(float fx,float fy,float fz){
			return x+fx;
		}
		
		public float transY(float fx,float fy,float fz){
			return y+fy;
		}
		
		public float transZ(float fx,float fy,float fz){
			return z+fz;
		}
		
		//constructor
		Field(){
			init();
		}
	}
	
	
	/*********************************************
	 *Camera
	 *********************************************/
	 class Camera{
	 	float eyeX,eyeY,eyeZ;
	 	float centerX,centerY,centerZ;
	 	float upX,upY,upZ;
	 	
	 	public void init(){
	 		eyeX = 0;
	 		eyeY = 0;
	 		// height/2/tan(PI/6) is Processing's default camera distance, which shows the full
	 		// screen height at the z=0 plane.
	 		eyeZ = height/2f/tan(PI/6);
	 		centerX = 0;
	 		centerY = 0;
	 		centerZ = 0;
	 		upX = 0;
	 		upY = 1;
	 		upZ = 0;
	 	}
	 	
	 	public void inTitle(){
	 		eyeX = 0;
	 		eyeY = 0;
	 		eyeZ = height/tan(PI/6);
	 		centerX = 0;
	 		centerY = 0;
	 		centerZ = 0;
	 		upX = 0;
	 		upY = 1;
	 		upZ = 0;
	 	}
	 	
	 	public void update(){
	 		// Eye and centre follow the ship, scaled by height/480 in integer arithmetic, the same
	 		// factor as the scene's scale in Ship.update.
	 		eyeX = ship.x*(height/480);
	 		eyeY = ship.y*(height/480);
	 		eyeZ = ship.z+height/2f/tan(PI/6);
	 		centerX = ship.x*(height/480);
	 		centerY = ship.y*(height/480);
	 		centerZ = ship.z;
	 		upX = 0;
	 		upY = 1;
	 		upZ = 0;	 		
	 	}
	 	
	 	public void setCamera(){
	 		camera(eyeX,eyeY,eyeZ,centerX,centerY,centerZ,upX,upY,upZ);
	 	}
	 	
	 	//constructor
	 	Camera(){
	 		init();
	 	}
	 }
	
	/*********************************************
	 *Shape
	 *********************************************/
	
	class Shape implements Cloneable{
		
		float[] x,y,z;
		
		/**
		 * Replaces the arrays with scaled copies, so a clone can be scaled without changing the
		 * template it came from.
		 */
		public void multi(float n){
			x = multiple(x,n);
			y = multiple(y,n);
			z = multiple(z,n);
		}
		
		/**
		 * Returns a plain Shape with copied arrays; only the arrays carry over, and only they are
		 * read.
		 */
		public Object clone(){
			return new Shape(x,y,z);
		}
		
		//constructor
		Shape(){

		}
		
		Shape(float[] x,float[] y,float[] z){
			this.x = x.clone();
			this.y = y.clone();
			this.z = z.clone();
		}	
	}
	
	class Pole extends Shape{
		/**
		 * Builds a wireframe solid of revolution: the profile gives positions along the x axis (x)
		 * and radii (y), copied to n angles around that axis. The result is one vertex path for a
		 * LINE_LOOP: first a closed ring at each profile point, then meridians zig-zagging between
		 * angles.
		 */
		Pole(float[] x,float[] y,int n){
			// A mismatched or empty profile prints an error and ends the program.
			if(x.length!=y.length||x.length<1){
				println("Pole arguments error");
				System.exit(1);
			}
			float[][] px = new float[n][x.length];
			float[][] py = new float[n][x.length];
			float[][] pz = new float[n][x.length];
			for(int i = 0;i<n;i++){
				for(int j = 0;j<x.length;j++){
					px[i][j] = x[j];
					py[i][j] = y[j]*cos(TWO_PI*i/n);
					pz[i][j] = y[j]*sin(TWO_PI*i/n);
				}
			}
			
			// Rings take n+2 points per profile point and meridians one profile length per copy
			// after the first, giving (2n+1) times the length in all; n=6 with 5 points gives 65.
			this.x = new float[(2*n+1)*x.length];
			this.y = new float[(2*n+1)*x.length];
			this.z = new float[(2*n+1)*x.length];
			
			int count = 0;
			
			// Each ring starts at angle 0, visits all n angles and returns to angle 0, so the path
			// is back at the ring's start before moving on.
			for(int j = 0;j<x.length;j++){
				this.x[count] = px[0][j];
				this.y[count] = py[0][j];
				this.z[count] = pz[0][j];
				count++;
				
				for(int i = 0;i<n;i++){
					this.x[count] = px[i][j];
					this.y[count] = py[i][j];
					this.z[count] = pz[i][j];
					count++;
				}
				this.x[count] = px[0][j];
				this.y[count] = py[0][j];
				this.z[count] = pz[0][j];
				count++;
			}
			
			// Copy 1 is walked tip to base, copy 2 base to tip, and so on, so consecutive
			// meridians join end to end; the loop's own step plus the inner i++ advance two copies
			// per pass.
			for(int i = 1;i<n;i++){
				for(int j = x.length-1;j>=0;j--){
					this.x[count] = px[i][j];
					this.y[count] = py[i][j];
					this.z[count] = pz[i][j];
					count++;
				}
				i++;
				if(n<=i) break;
				for(int j = 0;j<x.length;j++){
					this.x[count] = px[i][j];
					this.y[count] = py[i][j];
					this.z[count] = pz[i][j];
					count++;
				}
			}
		}
		
		/**
		 * Same path as the single-profile form, but successive angles cycle through the given
		 * profiles, so two profiles with n=8 alternate every 45 degrees; shorter profiles repeat
		 * their last point up to the longest length.
		 */
		Pole(float[][] x,float[][] y,int n){
			if(x.length!=y.length||x.length<1){
				println("Pole arguments error");
				System.exit(1);
			}
			int maxlen = 0;
			for(int a = x.length-1;a>=0;a--){
				if(x[a].length!=y[a].length||x[a].length<1){
					println("Pole arguments error");
					System.exit(1);
				}
				if(maxlen<x[a].length) maxlen = x[a].length;
			}
			float[][] px = new float[n][maxlen];
			float[][] py = new float[n][maxlen];
			float[][] pz = new float[n][maxlen];
			int c = 0;
			for(int i = 0;i<n;i++){
				for(int j = 0;j<maxlen;j++){
					int k;
					if(j<x[c].length) k = j; else k = x[c].length-1;
					px[i][j] = x[c][k];
					py[i][j] = y[c][k]*cos(TWO_PI*i/n);
					pz[i][j] = y[c][k]*sin(TWO_PI*i/n);
				}
				c++;
				if(x.length<=c) c = 0;
			}
			
			this.x = new float[(2*n+1)*maxlen];
			this.y = new float[(2*n+1)*maxlen];
			this.z = new float[(2*n+1)*maxlen];
			
			int count = 0;
			
			for(int j = 0;j<maxlen;j++){
				this.x[count] = px[0][j];
				this.y[count] = py[0][j];
				this.z[count] = pz[0][j];
				count++;
				
				for(int i = 0;i<n;i++){
					this.x[count] = px[i][j];
					this.y[count] = py[i][j];
					this.z[count] = pz[i][j];
					count++;
				}
				this.x[count] = px[0][j];
				this.y[count] = py[0][j];
				this.z[count] = pz[0][j];
				count++;
			}
			
			for(int i = 1;i<n;i++){
				for(int j = maxlen-1;j>=0;j--){
					this.x[count] = px[i][j];
					this.y[count] = py[i][j];
					this.z[count] = pz[i][j];
					count++;
				}
				i++;
				if(n<=i) break;
				for(int j = 0;j<maxlen;j++){
					this.x[count] = px[i][j];
					this.y[count] = py[i][j];
					this.z[count] = pz[i][j];
					count++;
				}
			}
		}
	}
	
	class Symmentry extends Shape{
		//constructor
		Symmentry(float[] x,float[] y,int n){
			// Builds only the zig-zag meridians over all n angles starting from copy 0, with no
			// rings, giving n times the profile length points.
			if(x.length!=y.length||x.length<1){
				println("Pole arguments error");
				System.exit(1);
			}
			float[][] px = new float[n][x.length];
			float[][] py = new float[n][x.length];
			float[][] pz = new float[n][x.length];
			for(int i = 0;i<n;i++){
				for(int j = 0;j<x.length;j++){
					px[i][j] = x[j];
					py[i][j] = y[j]*cos(TWO_PI*i/n);
					pz[i][j] = y[j]*sin(TWO_PI*i/n);
				}
			}
			
			this.x = new float[n*x.length];
			this.y = new float[n*x.length];
			this.z = new float[n*x.length];
			
			int count = 0;

			for(int i = 0;i<n;i++){
				for(int j = x.length-1;j>=0;j--){
					this.x[count] = px[i][j];
					this.y[count] = py[i][j];
					this.z[count] = pz[i][j];
					count++;
				}
				i++;
				if(n<=i) break;
				for(int j = 0;j<x.length;j++){
					this.x[count] = px[i][j];
					this.y[count] = py[i][j];
					this.z[count] = pz[i][j];
					count++;
				}
			}
		}
	}
	
}
