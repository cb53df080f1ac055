package com.tordetix.engine;

import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.GameSprite;
import com.tordetix.sanguo.MapObject;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;

/**
 * Moves a sprite from a start point to an end point, updating its position,
 * facing and played animation along the way.
 */
public class SpriteMover  {
  
  
  public GameSprite sprite;


  public int startX;
  public int startY;
  

  public int endX;

  public int endY;

  /** time at which the current move started */
  public int startTick;
  
  public int endTick;
  
  
  /**
   * Speed in pixels per second. For example, distance 200, moveSpeed 100 and boost 0 give
   * endTick = startTick + 2000; boost 100 gives 1000.
   */
  public int moveSpeed; // pixels per second
  
  
  public int totalDistance;

 
  public boolean started;
  
  
  public int targetX;
  public int targetY;
  public int speed;  
  public boolean drifting;
  
  public int angle;
  
  public boolean moved;
  
  public GameSprite anchor;
  
  public int baseOffset;
  public int stopOffset;

  
  
  public boolean finished;



  final Sprite owner;

  public int[] stepBuffer ;

  public SpriteMover(Sprite owner) {
    this.owner = owner;
    started = false;
    drifting = false;
    stepBuffer = new int[2];
    
  }
  
  
  /**
   * compute the arrival time, and the direction and altitude toward the destination
   */
  public int[] stepPosition() {
    // Preloaded with the current direction and altitude, so a zero-length move returns them
    // unchanged.
    stepBuffer[0]=Sprite.peekDirection(owner);
    stepBuffer[1]=Sprite.peekAltitude(owner);
    
    
    totalDistance = GameUtil.distance(startX, startY, endX, endY);
    if (totalDistance > 0) {   	
      startTick = Fonts.getTime();
      endTick = startTick;
      // For sprite type 0, travelled counts pixels moved, so it restarts at 0 for each move.
      owner.travelled=0;
      // With moveSpeed 0 or boost at or below -100, endTick stays at startTick.
      if (moveSpeed != 0 && Sprite.peekBoost(owner) > -100){
    	  endTick += (1000 * totalDistance)
          / (moveSpeed * (100 + Sprite.peekBoost(owner)) / 100);}

      GameUtil.directionTo(Sprite.peekDirection(owner),Sprite.peekAltitude(owner),startX,startY,endX,endY,stepBuffer);
      
    }
  
    return stepBuffer;
  }
  
  
  
  
  public void update(){
 // Type 0 sprites advance by a per-frame step measured in distance. Others are placed by elapsed
 // time.
 if(sprite.getSpriteType()==0){
     if (sprite.idle) {//待机时直接放到终点
       Sprite.setPosXOf(owner,endX);
       Sprite.setPosYOf(owner,endY);
       settle(true);
     }else{
      int diffx=endX - startX;
      int diffy=endY - startY;
      owner.travelled+=Sprite.peekWholeMove(((MapObject)sprite).body);
      int m=owner.travelled;
      // Clamp to the destination. For example, with step total 210 on a 200-pixel move, the sprite
      // is drawn at the end point.
      if(owner.travelled>totalDistance)m=totalDistance;//不要超过目的地
       // A zero distance skips the division and places the sprite at the end point.
       int drawX = totalDistance == 0 ? endX : startX + m * (diffx)
              / totalDistance;
       int drawY = totalDistance == 0? endY :startY + m * (diffy)
              / totalDistance;
       Sprite.setPosXOf(owner,drawX);
       Sprite.setPosYOf(owner,drawY);
         if(!sprite.body.state.finished){
        	 GameUtil.directionTo(Sprite.peekDirection(sprite.body),Sprite.peekAltitude(sprite.body),
        		         Sprite.peekPosX(owner),Sprite.peekPosY(owner),endX,endY,stepBuffer);
         sprite.body.setDirection(stepBuffer[0]);
         sprite.body.setStepScale(stepBuffer[0]);
         sprite.body.setAltitude(stepBuffer[1]);
         Sprite.playFirstNodeOf(sprite.body,baseOffset+Sprite.peekDirection(owner));
         }
    }
    }
      else{
	  // Once time runs out, or when the sprite is idle, snap to the end point and stop.
	  if (Fonts.getTime() > endTick || sprite.idle) {// case 1 ran out of time
		  Sprite.setPosXOf(owner,endX);Sprite.setPosYOf(owner,endY);
          settle(true);//位置及方向、高度已设。
        } else { // compute new position and step number
          if (!((Sprite.peekPosX(owner)== endX)&&(Sprite.peekPosY(owner)== endY))){
          	int diffTime = Fonts.getTime() - startTick;
            int diffx=endX - startX;
            int diffy=endY - startY;
            
        	
      
            // diffTime * speed / 1000 is the pixels covered so far, the speed being moveSpeed with
            // the boost applied as in stepPosition. For example, 500 ms at 100 and boost 0 gives
            // 50 px of totalDistance. It is clamped to the destination like the type 0 move.
            int m = diffTime*(moveSpeed*(100+Sprite.peekBoost(owner))/100)/1000;
            if(m>totalDistance)m=totalDistance;
            int drawX = totalDistance == 0 ? endX : startX + m* (diffx)
                    / totalDistance;
            int drawY = totalDistance == 0? endY :startY + m* (diffy)
                    / totalDistance;
            
            
            Sprite.setPosXOf(owner,drawX);
            Sprite.setPosYOf(owner,drawY);//设置了角色坐标
             if(!owner.state.finished){
            		 
            	 GameUtil.directionTo(Sprite.peekDirection(owner),Sprite.peekAltitude(owner),
            		         Sprite.peekPosX(owner),Sprite.peekPosY(owner),endX,endY,stepBuffer);
            	 owner.setDirection(stepBuffer[0]);
            	 owner.setStepScale(stepBuffer[0]);
            	 owner.setAltitude(stepBuffer[1]);
            	 // anchor must be non-null here. The animation is chosen by direction when the
            	 // anchor is alive, otherwise by altitude.
            	 if(anchor.isAlive()){
            		 Sprite.playFirstNodeOf(owner,baseOffset+Sprite.peekDirection(owner));
            	 }else{
            		Sprite.playFirstNodeOf(owner,baseOffset+Sprite.peekAltitude(owner));            		 
            	 }
            	 
             }
   
          }
        }

    }

    
    
 }
 
 

 /**
  * started true begins the pending move from the current position to targetX/targetY. Otherwise
  * the sprite stops and keeps its facing.
  */
 public void settle(boolean stopped){
	  if (started) { // start the pending move to the target
		    startX = Sprite.peekPosX(owner);
		    startY = Sprite.peekPosY(owner);
		    endX = targetX;
		    endY = targetY;

		    // Set the start, end and moveSpeed before stepPosition, which reads all three.
		    moveSpeed = speed;
		    started = false; 
		    moved = true;
		    int[] facing = stepPosition();
		    owner.setDirection(facing[0]);
		    owner.setStepScale(facing[0]);
		    owner.setAltitude(facing[1]);
		    
		    		 // This branch requires anchor to be set. Unlike the stop branch, it does not
		    		 // test it for null.
		    		 if(anchor.isAlive()){
			    		 Sprite.playFirstNodeOf(owner,baseOffset+Sprite.peekDirection(owner));
			    	 }else{
			    		Sprite.playFirstNodeOf(owner,baseOffset+Sprite.peekAltitude(owner));            		 
			    	 }
	  } else {//停止：不再移动，保持当前方向
		  
		  moved=false;
            // Face a point keepGoingDistance ahead along angle. The products are taken in long
            // before dividing by 10000, so they cannot overflow int.
            if (drifting) {// 沿 angle 方向继续前进一段距离来定方向
                int destX = Sprite.peekPosX(owner)
                        + (int) ((long) GameMain.keepGoingDistance
                                * GameUtil
                                        .cosDeg(angle) / 10000L);
                int destY = Sprite.peekPosY(owner)
                        + (int) ((long) GameMain.keepGoingDistance
                                * GameUtil
                                        .sinDeg(angle) / 10000L);
                GameUtil.directionTo(Sprite.peekDirection(owner), Sprite.peekAltitude(owner),Sprite.peekPosX(owner),Sprite.peekPosY(owner),destX,destY,stepBuffer);                                
                owner.setDirection(stepBuffer[0]);
              	owner.setStepScale(stepBuffer[0]);
              	owner.setAltitude(stepBuffer[1]); 
           }
                // The stop animation is played only on a full stop with an anchor.
                if (stopped && anchor != null) {
                		if(anchor.isAlive()){
                			Sprite.playFirstNodeOf(owner,stopOffset+Sprite.peekDirection(owner));
                		}else{	
                			Sprite.playFirstNodeOf(owner,stopOffset+Sprite.peekAltitude(owner));
                	 }                              
                }//完全停止时设置
              
            }
	  
 }
 
 
 
}
