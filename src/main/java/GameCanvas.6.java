import javax.microedition.lcdui.Canvas;

/**
 * Each of tick, stepAnimation, handleEvent and updateScene plays one frame of a timed sequence for
 * the given type. It reads that type's timer, acts on the frames that matter, then either advances
 * the timer or ends the sequence with finishHit. Calling the same method on successive frames
 * walks the whole sequence.
 */
public class GameCanvas extends Canvas implements Runnable {
	  /**
	   * These values are used both as switch labels and as the type argument, so they must stay
	   * distinct.
	   */
	  final static byte
    
       NON_AI_0 = 0,
       NON_AI_1 = 1,
       NON_AI_2 = 2,
       NON_AI_3 = 3,
       NON_AI_4 = 4;

   final byte firstFixedValue;
   final byte secondFixedValue;
   final byte thirdFixedValue;
   final byte fourthFixedValue;
   final byte fifthFixedValue;
   final byte sixthFixedValue;
   final byte seventhFixedValue;
   final byte eighthFixedValue;

   byte[][][] grid;

	   byte actionId;
       byte actionPhase;

	   byte gameMode;
	   boolean drawFrontFirst;
	   int counter;
	   
	   byte activePlayer;

	   int hudTick;
	   int frameCounter;
	  
     	int enemyHealth;
    	

		int battleTick;
    	
    	
    	
   
    	 boolean active;
		 boolean attackActive;
    	 byte introStep;
		 byte endingStep;
		 boolean attackReady;
    	
	 boolean collidedTwo;

	 int boardX;
     int boardY;
    
    
    	
    	void tick(byte type){
    		
    		
    		
    		// This runs on frame 0 for every type, before the type-specific code.
    		if(getTimer(type)==0)
    			addHp(type, 5);

    		switch(type)
    		{
    			
    			
               case NON_AI_0:
            	   // Frames 0 to 3 run the sequence, and finishHit runs once the timer reaches 4.
            	   if(getTimer(NON_AI_0)<4)
            	   {	
            		   
            		   if(getTimer(NON_AI_0)==0){
            			   setPhase(NON_AI_0,4);
            			   
            		   }else if(getTimer(NON_AI_0) == 2)
            		   {
            			   setMove(NON_AI_0,(byte) 1,6);
            			   
            			   
            			   setPhase(NON_AI_0,15);
                           movePosition(NON_AI_0,20, -20);
            			   
            			   setSlots(NON_AI_0,0, 8,computeBoxX(NON_AI_0,40), getVelocityOffset(NON_AI_0,-33));

            			   setHitBox(NON_AI_0,-7, 26, -30,-15);
        				    // On a dodge, the stun frames are cleared and the step counter owned
        				    // by this side is reset.
        				    if(canDodge(NON_AI_0)){
        				      setStunFrames(NON_AI_0,0);
                              resetTimer2(NON_AI_0);
                           }
            		   }
            		  incTimer(NON_AI_0);
            	   }
            	   else
            		   finishHit(NON_AI_0);
            	   break;
            	   
            	
               case NON_AI_1:
            	  

            	   if(getTimer(NON_AI_1)<4)
            	   {
            		   if(getTimer(NON_AI_1)==0)
            		   {
            			   setPhase(NON_AI_1,4);
            			   setTarget(NON_AI_1,-3, 3);
            		   }
            		   
            		   // markFinished runs only on frames 0 and 1 here, while NON_AI_4 calls it on
            		   // every frame.
            		   if(getTimer(NON_AI_1) < 2)
            		   {
            			   markFinished(NON_AI_1);
            		   }
            		   else if(getTimer(NON_AI_1) == 2)
            		   {
            			   setMove(NON_AI_1,(byte) 1,6);
            			   setPhase(NON_AI_1,7);
                           
                           
                           movePosition(NON_AI_1,25, -25);

            			   setHitBox(NON_AI_1,   -15,18,
            					              -30, 0);
            			   if(canDodge(NON_AI_1)){
            			      
            				  
            				 setStunFrames(NON_AI_1,0);
                             resetTimer2(NON_AI_1);

            			   } 
            		   }
            		   incTimer(NON_AI_1);
            	   }
            	   else
            		   finishHit(NON_AI_1);
            	   break;
            	
               case NON_AI_2:


            	   if(getTimer(NON_AI_2)<4)
            	   {
            		   if(getTimer(NON_AI_2)==0)
            		   {
            			   setPhase(NON_AI_2,5);
            			   setTarget(NON_AI_2,-3, 4);
            		   }
            		   if(getTimer(NON_AI_2)<2)
            		   {
            			   markFinished(NON_AI_2);
                       }
            		   else if(getTimer(NON_AI_2) == 2){
            			   setMove(NON_AI_2,(byte) 1,6);
            				
            			   // NON_AI_2 uses computeHitX for its slot x, where NON_AI_0 and NON_AI_3
            			   // use computeBoxX.
            			   initLayout();
            			  
            			   setBoundingBox(NON_AI_2,0, -16, 16, -8, 8);
            			   
            			   if(canDodge(NON_AI_2)){
            				   
                               setStunFrames(NON_AI_2, 0);
                              
                               resetTimer2(NON_AI_2);

            			   }
            		   }
            			   incTimer(NON_AI_2);
            	   }
            	   else
            		   finishHit(NON_AI_2);
            	   break;
            	   
               case NON_AI_3:


            	   if(getTimer(NON_AI_3)<4)
            	   {
            		   if(getTimer(NON_AI_3)==0)
            		   {
            			   setPhase(NON_AI_3,9);
            			   setTarget(NON_AI_3,3,-3);
            		   }
            		    if(getTimer(NON_AI_3)<2)
            		   {
            			   markFinished(NON_AI_3);
                       }
            		   else if(getTimer(NON_AI_3)==2)
            		   {
            			   setMove(NON_AI_3,(byte) 1,8);
            			   setPhase(NON_AI_3,8);
            			   setSlots(NON_AI_3,   
            			            0,13, computeBoxX(NON_AI_3,25), getVelocityOffset(NON_AI_3,-19));
                           setBoundingBox(NON_AI_3, 0, -20, 20, -14, 14);
            			   if(canDodge(NON_AI_3)){
            				    
            				    setStunFrames(NON_AI_3, 0);
            				    resetTimer2(NON_AI_3);

            			   }
            		   }
            			   incTimer(NON_AI_3);
            	   }
            	   else
            		   finishHit(NON_AI_3);
            	   break;
            	   
               case NON_AI_4:
            	   if(getTimer(NON_AI_4)<4)
            	   {
            		   if(getTimer(NON_AI_4)==0)
            		   {
            			   setPhase(NON_AI_4,11);
            			   setTarget(NON_AI_4,-5,5);
            		   }
            		   else if(getTimer(NON_AI_4)==2){
            			   setMove(NON_AI_4,(byte) 1,8);
            			   spawnPieces();
            		   }
            			   markFinished(NON_AI_4);
            			   incTimer(NON_AI_4);
            	   }
            	   else
            		   finishHit(NON_AI_4);
            	   break;
    		}
    	}

    	
    	
    	/**
    	 * introStep belongs to the active player and endingStep to the other side.
    	 */
    	void resetTimer2(byte ai){
            if(activePlayer == ai)
                introStep = 0;
            else
                endingStep = 0;
        }

    	void initLayout(){
    		 setPhase(NON_AI_2,3);
			  movePosition(NON_AI_2,15, -15);
			  
			  setSlots(NON_AI_2,   0, 13, computeHitX(NON_AI_2,26),
			    		                      getVelocityOffset(NON_AI_2,-26));
    	}
    	void spawnPieces(){
    		setSlots(NON_AI_4,0,15, computeBoxX(NON_AI_4,43), getVelocityOffset(NON_AI_4,-15));
    		setPhase(NON_AI_4, 8);
			setTarget(NON_AI_4,20,-20);
			setBoundingBox(NON_AI_4,0, -37, 17, -20, 20);
    	}
    	void resetPosition(){
    		 setIndex(NON_AI_4,0);
			 setPhase(NON_AI_4,1);
			 movePosition(NON_AI_4,15, -15);
    	}
    	
    	
    	void stepAnimation(byte ai){
    		
            // showTextA runs once on frame 0 from the target and velocity, before the switch.
            // handleEvent and updateScene do the same.
            if(getTimer(ai)==0){
            	showTextA(getTarget(ai), getVelocity(ai));
            }
			
            
    		switch (ai){
    		  
    		   
    		       case NON_AI_0:
    				  
    				  // This runs for 10 frames. The lock taken on frame 0 is released only in the
    				  // else branch, so the sequence must end through that branch.
    				  if(getTimer(NON_AI_0)<10){
    					 if(getTimer(NON_AI_0)==0){
    						 setMove(NON_AI_0,(byte) 0,8);
    						 
    						 
    						 setLock(NON_AI_0,true);
    						 setIndex(NON_AI_0,1);
                             setPhase(NON_AI_0,3);
    						
                             setSlot(NON_AI_0, 0 , 2 ,getVelocityOffset(NON_AI_0,-23));
                             setSlot(NON_AI_0, 0 , 1 ,computeHitX(NON_AI_0,20));

    					 }else
    						 applyDirectional(NON_AI_0,0, 1, 9);
    					 
    					 // Even frames lower slot 2 by 4 and odd frames raise it by 4. Frame 0 is
    					 // even, so with an offset V the value goes V-4, V, V-4 across frames 0, 1
    					 // and 2.
    					 if(getTimer(NON_AI_0)%2==0){
                          setSlot(NON_AI_0, 0 , 0, 9);
                          addSlot(NON_AI_0, 0, 2, -4);
    					 }else{
    						
                             setSlot(NON_AI_0, 0 , 0,   10);
                             addSlot(NON_AI_0, 0, 2, 4);
    					 }
    				
                         
                        setBoundingBox(NON_AI_0,0, -4, 4, -6, 6);

                              if(canDodge(NON_AI_0)){
                               setIndex(NON_AI_0,0);
                                 clearHitBox(NON_AI_0);
                                    // The timer is set to 13 and the increment below makes it 14,
                                    // which is past 10. The next call then unlocks and finishes
                                    // early.
                                    setTimer(NON_AI_0,13);
    					         }

    					 incTimer(NON_AI_0);
    					 
    				  }else{
                            setLock(NON_AI_0,false);
    				    	finishHit(NON_AI_0);
    				    }
    				  
    				 break;
    				 
    		       case NON_AI_1:
    				
    				  if(getTimer(NON_AI_1)<7){
    					 if(getTimer(NON_AI_1)==0){
    						 
    						
    						
    						 setMove(NON_AI_1,(byte) 0,9);
    						 setLock(NON_AI_1,true);
    						 setIndex(NON_AI_1,1);
    						 setPhase(NON_AI_1,4);
							 setTarget(NON_AI_1,-3,3);
							 
                        
                        
                        
                        

                        setSlot(NON_AI_1, 0, 2, getVelocityOffset(NON_AI_1,-8));
                        setSlot(NON_AI_1, 0,1, computeHitX(NON_AI_1,30));

                    
                    
    					 }else
    						 applyDirectional(NON_AI_1,0, 1, 12);


    					 if(getTimer(NON_AI_1)%2==0){
    			
                          setSlot(NON_AI_1, 0 , 0, 10);
    					 }else{
    						
                             setSlot(NON_AI_1, 0 , 0, 15);
    					 }
    					

                        setBoundingBox(NON_AI_1,0, -20, 20, -9, 9);
                        
                        // Unlike the frames-0-and-1 rule in tick, markFinished runs on every frame
                        // here.
                        markFinished(NON_AI_1);
                        

                              if(canDodge(NON_AI_1)){
                               
                                 clearHitBox(NON_AI_1);
    					         }
                           

                       incTimer(NON_AI_1);
    				  }
					else  
						finishHit(NON_AI_1);
    				
    				 
    				 break;
    				 
    				 
    		       case NON_AI_2:
    				  if(getTimer(NON_AI_2)<7){
    					 // Frames 0 to 2 are windup, and frames 3 to 6 reapply the same phase,
    					 // move and slot on each call.
    					 if(getTimer(NON_AI_2)<3){
    						if(getTimer(NON_AI_2)==0){
        						 setMove(NON_AI_2,(byte) 2,13);

        						 setPhase(NON_AI_2,5);
        						 setTarget(NON_AI_2,-3,4);

        					 }
    						 markFinished(NON_AI_2);
    					 }
    					 else{
    						 setPhase(NON_AI_2,3);
    						 movePosition(NON_AI_2,10,-10);

    						 setSlots(NON_AI_2,   0, 11, computeHitX(NON_AI_2,27),
    						                                   getVelocityOffset(NON_AI_2,-29));
    	
    						 
    						 setBoundingBox(NON_AI_2,0, -17, 17, -12, 12);
    					 }
    					 incTimer(NON_AI_2);
    				  }
					 else{
							finishHit(NON_AI_2);
                        }
    				  
    				 break;
    		
    				 
    		       case NON_AI_3:
    				  if(getTimer(NON_AI_3)<7){
    					 if(getTimer(NON_AI_3)==0){
    						 
    						 
    						 setPhase(NON_AI_3,8);
    						 movePosition(NON_AI_3, 1,  -1);
    					  
						 }else{
							   // Frame 0 only sets phase 8 and nudges the position, and the slot
							   // setup happens on frame 1.
							   if(getTimer(NON_AI_3)==1){
								 setMove(NON_AI_3,(byte) 2,8);
								

        						 setPhase(NON_AI_3,11); 
        						 setIndex(NON_AI_3,1);
        						 
        						 setSlot(NON_AI_3,   0, 1, computeHitX(NON_AI_3,30));
        						 setSlot(NON_AI_3,   0, 2, getVelocityOffset(NON_AI_3,-22));
								  
							   }
							   
							   // Even frames use a wide flat box of 50 by 8, and odd frames a 40
							   // by 28 box. Frame 1 is odd, so the 40 by 28 box comes first.
							   if(getTimer(NON_AI_3)%2==0){
        						 setSlot(NON_AI_3,   0, 0, 12);
        						 setBoundingBox(NON_AI_3, 0, -25, 25, -4, 4);
							 }
    						 else{
                                 setSlot(NON_AI_3, 0, 0, 13);
                                 
        						 setBoundingBox(NON_AI_3, 0, -20, 20, -14, 14);
    							
    						 }
                                 if(canDodge(NON_AI_3)){
    							    
                       
                                         clearHitBox(NON_AI_3);
    						     }
    						
    						
    					 }
    					 
    					 incTimer(NON_AI_3);
    				  }
					 else
							finishHit(NON_AI_3);
    				  
    				 break;
    		       case NON_AI_4:
    				  if(getTimer(NON_AI_4)<7){
    					 if(getTimer(NON_AI_4)==0){
    						 
    						 setMove(NON_AI_4,(byte) 0,8);
    						 setLock(NON_AI_4,true);
    						 
    						 setPhase(NON_AI_4,14);
    						 setTarget(NON_AI_4,-2,2);

                             // This sets two slots, and on later frames applyDirectional shifts
                             // slot 1 by 12 each frame according to facing.
                             setSlots(NON_AI_4,   0, 13, computeHitX( NON_AI_4,3),
                                 
                                                                   getVelocityOffset(NON_AI_4, -25));
                                                                   
                            setSlots(NON_AI_4,   1, 12, computeHitX( NON_AI_4,30),
                                            
                                    getVelocityOffset(NON_AI_4, -25) );

    					 }else
    						 applyDirectional(NON_AI_4, 1, 1, 12);
                        
                    setBoundingBox(NON_AI_4, 1, -15, 15, -7, 7);
                    
                    
                         if(canDodge(NON_AI_4)){
                            setIndex(NON_AI_4, 1);
                            clearHitBox(NON_AI_4);
    					 }
					
    					 markFinished(NON_AI_4);
    					 incTimer(NON_AI_4);
    				  }
					 else
							finishHit(NON_AI_4);
    				  
    				  break;	
    				 
    			 
    		}
    		
    	}
    	
    	
    	
    	void handleEvent(byte type){
    		
    		if(getTimer(type)==0){
                showTextA(getTarget(type), getVelocity(type));
            }
    		switch(type)
    		{
    		
    		       case NON_AI_0:
    			      
    			      if(getTimer(NON_AI_0)==0)
    			      {
    				     setPhase(NON_AI_0,5);
    				     
    				     incTimer(NON_AI_0);
                      
    			      }
    				  else if(getTimer(NON_AI_0)<5){

    					  if(getTimer(NON_AI_0)==1){
    						  
    						  setMove(NON_AI_0,(byte) 3,0);
    						  

						      setPhase(NON_AI_0,12);
    					  
						      addVelocity(NON_AI_0, -3);
    					  }
    					  movePosition(NON_AI_0,10,-10);
    					  setSlots(NON_AI_0, 0,7,computeHitX(NON_AI_0,-15),getVelocityOffset(NON_AI_0,-15));
    					  
    					  setHitBox(NON_AI_0, 0, 13, -26,0);
                          incTimer(NON_AI_0);
                          
    					  if(canDodge(NON_AI_0)){
                              
    						  // This overrides the increment just made. A value of 6 is past the
    						  // frame-4 limit, so later calls fall into the idle count toward 15
    						  // rather than repeating frames 1 to 4.
    						  setTimer(NON_AI_0, 6);
                           setIndex(NON_AI_0,0);
                              setPhase(NON_AI_0,2);
                              movePosition(NON_AI_0, getPos(getOtherAxis(NON_AI_0))-getPos(NON_AI_0)-3,getPos(getOtherAxis(NON_AI_0))-getPos(NON_AI_0)+3);
                              recordShot(0, 0, computeHitX(NON_AI_0,8),getVelocity(NON_AI_0)-31, !getFlag(NON_AI_0));

                                         
    					  }
    					  
    					   // Without a dodge the increment above leaves the timer at 5 after frame
    					   // 4, and this jump to 15 makes the damage block below run in the same
    					   // call. After a dodge the timer was set to 6 instead, so it counts from
    					   // 6 to 15 over nine more calls before damage applies.
    					   if(getTimer(NON_AI_0)==5) 
    						  setTimer(NON_AI_0,15);
                       }
                       else if(getTimer(NON_AI_0)<15)
                           incTimer(NON_AI_0);
                       if(getTimer(NON_AI_0)==15)
                       {
                           applyDamage(NON_AI_0, 14);
                           
                           // This cancels the -3 added on frame 1. Every run passes through frame
                           // 1, so the net velocity change from this sequence is zero.
                           addVelocity(NON_AI_0, 3);
                           finishHit(NON_AI_0);
                           
                           setStatus(NON_AI_0,(byte) 2);
                       } 
                       
                        
    				  
    				 break;
    				 
               case NON_AI_1:
            	if(getTimer(NON_AI_1)<5)
                       {
                        // setMove is called again on every frame from 0 to 4, not only on frame 0.
                        setMove(NON_AI_1,(byte) 2,16);
                        if(getTimer(NON_AI_1)==0) 
                            setPhase(NON_AI_1,5);
                        else if(getTimer(NON_AI_1)==1)
                             {
                            setPhase(NON_AI_1,7);
                            setIndex(NON_AI_1,1);
                             }
                             
                       
                       
                       // Even frames use slot 0 value 11 with a y offset of -22, and odd frames
                       // use 12 with -10.
                       if(getTimer(NON_AI_1)%2==0){
        
                            setSlot(NON_AI_1,0,0, 11);
                            setSlot(NON_AI_1, 0, 2, getVelocityOffset(NON_AI_1,-22) );
                       }else{
                    
                                setSlot(NON_AI_1,0,0, 12);
                                setSlot(NON_AI_1, 0, 2, getVelocityOffset(NON_AI_1,-10));
                       }
                       
                       
                        
                                setSlot(NON_AI_1,0, 1, computeHitX(NON_AI_1,32));
                                setBoundingBox(NON_AI_1,0, -12, 12, -12, 12);
                                movePosition(NON_AI_1,10, -10);
                       
                       
                                    
                         
                          incTimer(NON_AI_1);
                       }else 
                            finishHit(NON_AI_1);
            	 break;
    	 case NON_AI_2:
                       // This runs for 14 frames: windup on 0 to 2, the hit box on 3, the dodge
                       // decision on 4, and a second shot on 9.
                       if(getTimer(NON_AI_2)<14){
                            if(getTimer(NON_AI_2)<3){if(getTimer(NON_AI_2)==0){
                                                   setPhase(NON_AI_2,5);
                                                   setTarget(NON_AI_2,-3,4);
            							    
                                                   
                                                   }
                                                   markFinished(NON_AI_2);
                            }
                           else if(getTimer(NON_AI_2)==3){
                                setPhase(NON_AI_2,12);
                                setMove(NON_AI_2,(byte) 3,0);
                                
                                setHitBox(NON_AI_2,0, 30, -30,0);
					    }else if(getTimer(NON_AI_2)==4){
                        if(canDodge(NON_AI_2)){
                                movePosition(NON_AI_2, getPos(getOtherAxis(NON_AI_2))-getPos(NON_AI_2)-14, getPos(getOtherAxis(NON_AI_2))-getPos(NON_AI_2)+14);

                                setHitBox(NON_AI_2,0, -12, -30,0);
                                
								// The shot's x is 18 on one side of the target or the other,
								// chosen by the flag, and the shot is given the opposite flag.
								recordShot(0, 0,getFlag(NON_AI_2)?getTarget(NON_AI_2)+18:getTarget(NON_AI_2)-18, getVelocity(NON_AI_2)-29, !getFlag(NON_AI_2));					
                        }else {
                            // When canDodge is false at frame 4, the timer jumps to 15 and the
                            // increment below makes it 16. That is past the 14-frame limit, so the
                            // next call goes straight to damage and the frame-9 shot never fires.
                            setTimer(NON_AI_2,15);
                             clearHitBox(NON_AI_2);
                             movePosition(NON_AI_2, 20, -20);
                        }
                            
					    }else if(getTimer(NON_AI_2)==9){
						recordShot(1, 0, computeBoxX(NON_AI_2,15), getVelocity(NON_AI_2)-28, !getFlag(NON_AI_2));
					   }
                       incTimer(NON_AI_2);
                       }else{
                         // This is reached both after the full 14 frames and after the early jump
                         // from frame 4, so damage 19 applies on either path.
                         applyDamage(NON_AI_2, 19);
                        finishHit(NON_AI_2);
                        
                        
                        setStatus(NON_AI_2,(byte) 2);
                       }
            	 break;
            case NON_AI_3:
                    // This runs for 8 frames: setup on 0, windup on 1 and 2, a small slot and box
                    // on 3 and 4, and a larger slot and box on 5 to 7.
                    if(getTimer(NON_AI_3)<8){
                        
                         if(getTimer(NON_AI_3)==0){
                             setMove(NON_AI_3,(byte) 2,14);
                            setPhase(NON_AI_3,9);
                        	 setTarget(NON_AI_3,4,-4);

                         }else if(getTimer(NON_AI_3)<3){
						 markFinished(NON_AI_3);
					 }else if(getTimer(NON_AI_3)<5){

                             setPhase(NON_AI_3,8); 
                             
                             setSlots(NON_AI_3,0, 15, computeHitX(NON_AI_3,23), getVelocityOffset(NON_AI_3,-21));

                             setBoundingBox(NON_AI_3, 0, -12, 12, -4, 4);
					 }else{
                           
                           setSlots(NON_AI_3,0, 19, computeHitX(NON_AI_3,28), getVelocityOffset(NON_AI_3,-25));

                           setBoundingBox(NON_AI_3, 0, -21, 21, -9, 9);
					 }
					 incTimer(NON_AI_3);
            	 }
            	 else{
            		 finishHit(NON_AI_3);
            	 }
            	 break;
    		   case NON_AI_4:
    		       if(getTimer(NON_AI_4)<7){
    				  if(getTimer(NON_AI_4)!=0)
    				  {
    					 // Frame 0 only advances the timer, frame 1 sets phase 16, and frames 2 to
    					 // 6 do the movement.
    					 if(getTimer(NON_AI_4)==1)
    					 {
    					 setPhase(NON_AI_4,16);
    					 // Fields are split by side: the active player uses hudTick, as in
    					 // resetTimer2 and selectValue, and the other side uses frameCounter.
    					 if(activePlayer==NON_AI_4)
                             hudTick = -14;
    					 else
    						 frameCounter = -14;
    					 }else 
						  {
                            
    					 movePosition( NON_AI_4, 3, -3);
    				  
    					 // While the offset is negative there is no hit box. Once it reaches zero
    					 // or more, the move and hit box are set on every frame.
    					 if(getOffset(NON_AI_4) < 0){
	 
    						clearHitBox(NON_AI_4);
    					    
                        }
                    else{
                        setMove(NON_AI_4,(byte) 2,16);
    					setHitBox(NON_AI_4, 0, 16, -46,0);
    					   }
    					
					    // The current offset is added to velocity before the offset rises by 7.
					    // For example, an offset starting at -14 adds -14, -7, 0, 7 and 14 over
					    // frames 2 to 6, a net change of zero.
					    addVelocity(NON_AI_4, getOffset(NON_AI_4));
    					addOffset(NON_AI_4, 7);
                      
    				  }
    				  }
  					  incTimer(NON_AI_4);
    				  
    			  }
    			  else
				  finishHit(NON_AI_4);
    			  break;
    		
    		}
    	}
        
        
        
        
           /**
            * The value is added when getFlag is true and subtracted otherwise. For example, a
            * value of 9 with the flag false subtracts 9.
            */
           void applyDirectional(byte ai, int i, int fIndex, int value) {
           	if(getFlag(ai))
                   addSlot(ai, i, fIndex, value);
        	else
                   addSlot(ai, i, fIndex, -value);    
        }

        
    	void updateScene(byte type){
    		

            if(getTimer(type)==0){
                showTextA(getTarget(type), getVelocity(type));
            }
    		
    		
    		switch(type){
    		case NON_AI_0:
    			if(getTimer(NON_AI_0)<7){
    				if(getTimer(NON_AI_0)==0)
    				{
    				   setLock(NON_AI_0,true);
    				   setMove(NON_AI_0,(byte) 2,25);
    				   setPhase(NON_AI_0,4);
    				   setSlots(NON_AI_0, 0, 14, computeHitX(NON_AI_0,13),
    			                                         getVelocityOffset(NON_AI_0,-25)); 
    				  
    				}else
    				{
    					// Over frames 1 to 6, slot 1 moves 2 per frame according to facing, 12 in
    					// total.
    					movePosition(NON_AI_0,-5, 5);
    					applyDirectional(NON_AI_0,0,1,2);
    				} 
    				setBoundingBox(NON_AI_0,0, -8, 8, -7, 7);
    				incTimer(NON_AI_0);
    			}
    			else
    			{
    				setLock(NON_AI_0,false);
    				finishHit(NON_AI_0);
    			}
    			break;
    			
    		   case NON_AI_1:
    			  // This follows the same timeline as NON_AI_0 in handleEvent, but the jump target
    			  // is 20 instead of 15.
    			  if(this.getTimer(NON_AI_1)==0){
    	 			 setPhase(NON_AI_1,5);
    	
    				  incTimer(NON_AI_1);
    			  }else if(this.getTimer(NON_AI_1)<5)
    			  {
                       if(getTimer(NON_AI_1)==1){
    					 setMove(NON_AI_1,(byte) 3,0);
			   		     setPhase(NON_AI_1,13); 
						 }
    					 movePosition(NON_AI_1,5,-5);
    					 setHitBox(NON_AI_1,-15,15,-20,0);
    					 
    					 incTimer(NON_AI_1);
    					 
                        
                       if(canDodge(NON_AI_1)){
                                 
                                setTimer(NON_AI_1,6);
                                setIndex(NON_AI_1,0);
                                setPhase(NON_AI_1,2);

								movePosition(NON_AI_1, getPos(getOtherAxis(NON_AI_1))-getPos(NON_AI_1)-3,getPos(getOtherAxis(NON_AI_1))-getPos(NON_AI_1)+3);
								
							}
    					// Without a dodge the timer is 5 here and jumps straight to 20, so the
    					// damage below runs this call and none of the four shots fire. After a
    					// dodge the timer is 6, so calls at 6 through 19 play out and shots fire
    					// at 7, 10, 13 and 16.
    					if(getTimer(NON_AI_1)==5) 
   						  setTimer(NON_AI_1,20);
						}else if(getTimer(NON_AI_1)<20)	{
                                
                                // The phase flips every two frames. For example, timers 6 and 7
                                // give phase 14, and 8 and 9 give phase 13.
                                if(getTimer(NON_AI_1)%4 < 2)
                                    setPhase(NON_AI_1,13);
                                else
                                    setPhase(NON_AI_1,14);
                               if(getTimer(NON_AI_1) == 7){
						            
								// The four shots alternate between the negated and the plain flag.
								// Their third argument is a fixed 100 to 102, not derived from
								// velocity as in the other shots.
								recordShot(0, 0, computeHitX(NON_AI_1, -3),101,!getFlag(NON_AI_1));
                            }
                            if(getTimer(NON_AI_1) == 10){
						            
								recordShot(0, 0, computeHitX(NON_AI_1, -1),102,getFlag(NON_AI_1));
                            }
                            if(getTimer(NON_AI_1) == 13){
						            
								recordShot(0, 0, computeHitX(NON_AI_1, -2),100,!getFlag(NON_AI_1));
                            }

                            if(getTimer(NON_AI_1) == 16){
						            
    								recordShot(0, 0, computeHitX(NON_AI_1, 5),101,getFlag(NON_AI_1));
    					  }
                                incTimer(NON_AI_1);
                      }
    					if(getTimer(NON_AI_1) ==20){
    						applyDamage(NON_AI_1, 25);
    						finishHit(NON_AI_1);
    						
							setStatus(NON_AI_1,(byte) 2);
    					} 
    			  
    			  break;
    			  
    			   case NON_AI_2:
            			if(getTimer(NON_AI_2)<7){
                            if(getTimer(NON_AI_2)==0){
					             
							        setMove(NON_AI_2, (byte) 2, 20);
                                    setPhase(NON_AI_2, 0);
                                    
									setSlots(NON_AI_2, 0, 18, computeHitX(NON_AI_2,-1), getVelocityOffset(NON_AI_2,-28));
					             						
				           }else {

						    // The first pair takes both edges from the other side's position, so
						    // it has zero width. The second pair is a 5-unit band from that side's
						    // velocity minus 35 to minus 30. The slot argument is -1 here, where
						    // other calls pass 0 or 1.
						    setBoundingBox(NON_AI_2, -1, getPos(getOtherAxis(NON_AI_2)), getPos(getOtherAxis(NON_AI_2)),
							getVelocity(getOtherAxis(NON_AI_2))-35, getVelocity(getOtherAxis(NON_AI_2))-30);

                            if(canDodge(NON_AI_2)){
                                counter = 0;
                            }
				
                            setSlot(NON_AI_2, 0, 0, 10);
                            
						
				           }incTimer(NON_AI_2);
                       
            			}else{
							finishHit(NON_AI_2);
							
                        }
    				  
    				  break;
    				  
    			   case NON_AI_3:
    				  if(getTimer(NON_AI_3)<12){
                             // The draw order is recomputed on every frame from whether this type
                             // is the active player.
                             if(activePlayer==NON_AI_3)
					   	    	  drawFrontFirst = true;
					         else
    				 	    	  drawFrontFirst = false;
						if(getTimer(NON_AI_3)==0){
							setMove(NON_AI_3,(byte) 3,0);
							setPhase(NON_AI_3,8);
							setTarget(NON_AI_3,1,-1);
                                setSlots(NON_AI_3, 0, 10, computeHitX(NON_AI_3,37), getVelocityOffset(NON_AI_3,-15));
                                setSlots(NON_AI_3, 1, 18, computeHitX(NON_AI_3,20), getVelocityOffset(NON_AI_3,-15));
						
						}else if(getTimer(NON_AI_3)==4)
						   {
							  setHitBox(NON_AI_3,0, 34, -30,0);
						}else if(getTimer(NON_AI_3)==5){
							  setPhase(NON_AI_3,9);
        						setTarget(NON_AI_3,4,-4);
											                                         			                             
						setSlots(NON_AI_3,0, 4, computeHitX(NON_AI_3,22), getVelocityOffset(NON_AI_3,-15));
							
                            
                            if(canDodge(NON_AI_3)){
							              // This +400 on the other side's velocity is reversed by
							              // the -400 at the end only if canDodge is true again
							              // then. Both checks must agree for that velocity to
							              // return to its earlier value. Status 127 set here is
							              // replaced by 2 at the end.
							              addVelocity(getOtherAxis(NON_AI_3), 400);
										  setStatus(NON_AI_3,(byte) 127);
										  
										
					        }
							clearHitBox(NON_AI_3);
						}
						markFinished(NON_AI_3);
    					 incTimer(NON_AI_3);
    				  }
					 else{
                               if(canDodge(NON_AI_3)){
							    // This undoes the +400 applied on frame 5.
							    addVelocity(getOtherAxis(NON_AI_3), -400);
								setStatus(NON_AI_3,(byte) 2);
								
								applyDamage(NON_AI_3, 25);
						
					       }
							finishHit(NON_AI_3);
						}
    				  
    				  break;
    				 
    			   case NON_AI_4:
					   	
					    
					  // This runs for 8 frames. Slot 0 is set on frame 0, slots 1 to 6 on frame 3,
					  // and the hit box on frames 4 to 7.
					  if(getTimer(NON_AI_4)<8){
					    
					    if(getTimer(NON_AI_4)==0){
             
							    
            	   		        setMove(NON_AI_4, (byte) 2, 15);
            	   		        setLock(NON_AI_4, true);


            	   		        prepareLayer();
                                
            	   	    }else if(getTimer(NON_AI_4)==3)
            	   		{
            	   			fillRow();
            	   		}
            	   		else if(getTimer(NON_AI_4)>3)
            	   		{
                                // From frame 4 on, the box width equals the current distance
                                // between the two positions. Math.abs keeps it non-negative
                                // whichever position is larger.
                                setHitBox(NON_AI_4, 0, Math.abs(getPos(getOtherAxis(NON_AI_4))-getPos(NON_AI_4)), -36, -14);
            	   		}
					    
					    
					    markFinished(NON_AI_4);
    					 incTimer(NON_AI_4);
					 
					 
    				  }
					 else{
                            
							resetCursor();
							finishHit(NON_AI_4);
                        }
    				 
    				  break;	
    		
    		}
    	}
        
        /**
         * This sets the same phase, target and slot 0 values as frame 0 of NON_AI_4 in
         * stepAnimation.
         */
        void prepareLayer(){
            setPhase(NON_AI_4, 14);
            setTarget(NON_AI_4,-2,2);
            setSlots(NON_AI_4,   0, 13, computeHitX( NON_AI_4,3),
                                                                   
                                                                   getVelocityOffset(NON_AI_4, -25));
        }
        /**
         * Slot 1 is set first, then slots 2 to 6 at x offsets of 10 + 21*i, which gives 52, 73,
         * 94, 115 and 136.
         */
        void fillRow(){
            setSlots(NON_AI_4,   1, 7, computeHitX( NON_AI_4,30),
                                            
                            getVelocityOffset(NON_AI_4, -25) );
		    for(int i=2; i<7; i++)
    	    {
        	    setSlots(NON_AI_4,   i, 9, computeHitX( NON_AI_4,10+i*21),
                                           
                                                              getVelocityOffset(NON_AI_4, -25));
            }
        }
        /**
         * This runs when NON_AI_4's updateScene sequence ends.
         */
        void resetCursor(){
            setPhase(NON_AI_4, 1);
            setIndex(NON_AI_4, 0);
        }

        
        
        /**
         * The active player gets actionPhase and the other side gets actionId.
         */
        byte selectValue(byte type){
        	if(activePlayer == type)
        		return actionPhase;
        	else
        		return actionId;
        }
    
	 }
