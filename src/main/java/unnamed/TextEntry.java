package unnamed;

/**
 * Handles text entry for mobile phones via multi-tap keys (abc, def, etc...)
 */
public abstract class TextEntry extends Display {
  
  /** 
   * The maximum length of input for numerical input, default is 10 
   */
  private int maxInputLength;

  /** 
   * The maximum length of input for alphanumerical input, default is 15 
   */
  public int maxTextLength;
  
  /** 
   * The characters each key cycles through, indexed by key number:
   * <p>
   * 1    2abc   3def<br>
   * 4ghi 5jkl   6mno<br>
   * 7pqrs 8tuv 9wxyz<br>
   * 0<br>
   * Key 10 has no characters, key 11 enters an underscore.
   */
  private char[][] keyChars;
    
  /**
   * A list of valid numeric characters that can be entered
   */
  private char[] digits;
  
  /** 
   * How many millisecods until the last character that has been pressed or
   * input with the associated key is saved.
   */
  private int pressTimer;  

  private boolean upperCase;
  
  private boolean pending;
  private int lastKey;
  private int cycleIndex;
  
  /** The current text that has been input */
  public  char[] text;

  /** The current numbers that have been input */
  private char[] numbers;  
  
  /** The time (in MS) until the cursor blink is toggled */
  private int blinkTimer;
  public boolean cursorVisible;  
  
  
  /** 
   * Initialises the text input handler for use.
   */
  public final void init() {
    digits = "0123456789".toCharArray();

    // set up the characeters of the keys
    char[][] characters = {
      "0".toCharArray(), 
      "1".toCharArray(), 
      "abc2".toCharArray(), 
      "def3".toCharArray(), 
      "ghi4".toCharArray(), 
      "jkl5".toCharArray(), 
      "mno6".toCharArray(), 
      "pqrs7".toCharArray(), 
      "tuv8".toCharArray(), 
      "wxyz9".toCharArray(), 
      null,
      "_".toCharArray()
    };

    this.keyChars = characters;
    
    text = new char[0];
    numbers = new char[0];
  
    lastKey = -1; 
    maxInputLength = 10;
    maxTextLength = 15;
  }
  
  /**
   * Check do we have space to enter another character
   */
  public final boolean canAppend() {
    // No new character may start while one is still cycling, nor past maxTextLength.
    return (!pending) && (text.length < maxTextLength);
  }
  
  /**
   * Delete a character from the text
   * 
   * @return  If there where any characters to delete
   */
  public final boolean backspace() { 
    if (text.length == 0)
      return false;
    char[] c = new char[text.length - 1];
    System.arraycopy(text, 0, c, 0, text.length - 1);
    text = c;
    Display.engine.refresh();
    
    // Resets the cycle so the next key press starts a new character instead of editing the removed
    // one.
    cycleIndex = 0;
    lastKey = -1;
    pending = false;
    
    return true;
  }
  
  /** 
   * Accepts all alphanumerial characters from the user (0-9, and _)
   * 
   * @param time  The length in MS since the last update
   */
  protected final void processKeys(int time) {

    // flash the cursor
    if (!pending) {
    	blinkTimer -= time;
	    if (blinkTimer < 0) {
	      blinkTimer = 500;
	      cursorVisible = !cursorVisible;
        Display.engine.refresh();      
	    }
    }
    
    // if the change case is active
    if (this.isActionPressed(10)) {
      upperCase = !upperCase;
      
      // A pending character is redrawn at once in the new case, and the timer restarts so it stays
      // editable.
      if (pending)
        replaceLastChar(keyChars[lastKey][cycleIndex]);
      
      // restart the key timer
      pressTimer = 1000;
        
    // if continue or OK, nothing to do here
    } else if (this.isActionPressed(15) || 
        this.isActionPressed(16)) {
      
    // if backspace or delete
    } else if (this.isActionPressed(17)) {
      backspace();
      
    // otherwise check the character keys
    } else {   
      for (int i = 0; i < keyChars.length; ++i) {
        if (this.isActionPressed(0 + i)) {
          if (lastKey == i && keyChars[i].length > 1) {
            // Cycling wraps through the key's characters and digit, e.g. key 2 goes a, b, c, 2, a.
            cycleIndex = (cycleIndex + 1) % (keyChars[i].length);
            replaceLastChar(keyChars[i][cycleIndex]);
          } else if (text.length < maxTextLength) {
            lastKey = i;
            cycleIndex = 0;
            pending = true;
            char c = keyChars[i][0];
            char[] newText = new char[text.length + 1];
            System.arraycopy(text, 0, newText, 0, text.length);
            // Case is inverted relative to the flag: when upperCase is false the character is
            // upper-cased, so toggling key 10 switches to the lower-case letters.
            newText[text.length] = upperCase ? c : Character.toUpperCase(c);     
          
            text = newText;
            Display.engine.refresh();      
          }
          // Single-character keys get a 1 ms timer so the character is committed on the next
          // update and a repeat press appends instead of cycling.
          pressTimer = keyChars[i].length > 1 ? 1000 : 1;
        }
      }
    
      // check the timer
      if (pressTimer > 0) {
        pressTimer -= time;
        // When the timer runs out the pending character is committed; the cursor is shown at once
        // and the blink restarts from 500 ms.
        if (pressTimer <= 0) {
          pressTimer = 0;
          lastKey = -1;
          blinkTimer = 500;
          cursorVisible = true;
          cycleIndex = 0;
          pending = false;
          Display.engine.refresh();      
        }
      }
    }
  }
  
  protected final void processNumericKeys(int time) {
 
	    // flash the cursor
	    if (!pending) {
	    	blinkTimer -= time;
		    if (blinkTimer < 0) {
		      blinkTimer = 500;
		      cursorVisible = !cursorVisible;
	        Display.engine.refresh();      
		    }
	    }
	    
	    // if continue or OK, nothing to do here
	    if (this.isActionPressed(15) ||
	    		this.isActionPressed(16)) {
	      
	    // if delete
	    } else if (this.isActionPressed(17)) {
	    	// Delete on an empty number is ignored.
	    	if (numbers.length != 0) {
	    		char[] c = new char[numbers.length - 1];
	        System.arraycopy(numbers, 0, c, 0, numbers.length - 1);
	        numbers = c;
	        Display.engine.refresh();
	    	}
	        
	    // if it is a valid key
	    } else if (numbers.length < maxInputLength) {   
	      // Keys 0 to 9 map straight to digits; input stops at maxInputLength.
	      for (int i = 0; i < digits.length; ++i) {
	        if (this.isActionPressed(0 + i)) {
	        	
	        	char c = digits[i];
	            char[] newText = new char[numbers.length + 1];
	            System.arraycopy(numbers, 0, newText, 0, numbers.length);
	            newText[numbers.length] = c; 
            
	            numbers = newText;
	            Display.engine.refresh();      
	        }
	      }	    	
	    }
	  }
  
  /**
   * Assumes text is non-empty; it is only called while a character is pending.
   */
  private void replaceLastChar(char c) {
    text[text.length - 1] = upperCase ? c :
                                 Character.toUpperCase(c);
    Display.engine.refresh();      
  }


}
