package autoPilot;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Background worker: other code sets setDCNow or deleteDCNow, and the loop runs that job on its
 * next poll, one job at a time.
 */
public class setDC implements Runnable {

	serverTime st;
	Gui window;
	Initialise init;
	volatile boolean setDCNow = false;
	volatile boolean deleteDCNow = false;
	
    public setDC(Initialise init,serverTime st,Gui window)  {
    	this.window = window;
    	this.init = init;
    	this.st = st;
    }
    
    public void run() {
    	while (true) {
    		if (setDCNow) {
    			// The flag is cleared before the job starts, so a request made while the job is
    			// running gets a pass of its own.
    			setDCNow=false;
    			setDCs();
    		}
    		if (deleteDCNow) {
    			deleteDCNow=false;
    			deleteDC();
    		}
    		try {
    			Thread.sleep(500);
    		} catch (InterruptedException e) {
    			window.addOutputLine(e.getMessage());
    			// An interrupt ends the worker for good, and later flag changes are never acted
    			// on.
    			return;
    		}
    	}
    }
    
    private void setDCs() {
    	DCSet DCSet1 = DCFactory.loadDCTextArea(init.checkDuplicateDC, false, true, init.recoveryTime, window); //get the list of DC's from the text area.
		DCSet ServerSet = DCFactory.getDCListFromServer(st, init.token, init.recoveryTime + 1, false, window);
		DCSet deleteSet = new DCSet();
		DCSet finalSet  = new DCSet();

		//now loop through the DCArea List and the server list of DC's, and set up a list of the DC's we need to delete
		for (int i=0; i<ServerSet.DClist.size(); i++) {
			DCFactory dc = ServerSet.DClist.get(i);
			// Entries match only when time, command and values concatenate to the same key, so
			// both sets must build it the same way.
			String hmDC = DCSet1.DCHashMap.get(""+dc.time + dc.command + dc.values);
			if (hmDC == null) {	
				deleteSet.DClist.add(dc); //we don't have this DC, so delete it from the server.
			}
		}
		
		
		for (int i=0; i<DCSet1.DClist.size(); i++) {
			DCFactory dc = DCSet1.DClist.get(i);
			String hmDC = ServerSet.DCHashMap.get(""+dc.time + dc.command + dc.values);
			if (hmDC == null) {	
				finalSet.DClist.add(dc); //the server doesn't have this DC, so add it to the server.
			}
		}
		//delete the DC's
		try {
			// A failed delete ends the job, as a failed add does.
			DCFactory.deleteDClist(st, init.token, deleteSet, false, init.recoveryTime + 1, true, window);
			window.addOutputLine("DC delete complete");
		} catch (Exception e) {
			window.addOutputLine(e.getMessage());
			return;
		}
			
				
		//now we've deleted all the DC's we need to delete.  Add in as many as we can.
		double []DCvalue = new double[1]; //at the moment we only support adding 1 DC at time.
		double []DCdelay = new double[1];
		long []DCsleepTime = new long[1];
		String []DCcommand = new String[1];
		Date now = Calendar.getInstance().getTime();
	
		for (int i=0; i<finalSet.DClist.size(); i++) {
			DCFactory dc = finalSet.DClist.get(i);
			//only set entries that are DC's.
			if (dc.isDC) {
				//since we get an epoch date for the DC, calculate how long from now until the DC go's off, and we need to set the DC with that in hours.
				DCdelay[0] = (dc.timeStamp - Calendar.getInstance().getTimeInMillis()) / (60 * 60 * 1000);
				DCcommand[0] = dc.command;
				DCvalue[0] = dc.value;
				DCsleepTime[0] = 0;

				try {
					DCFactory.setDCList(init,DCcommand,DCvalue,DCdelay,1,DCsleepTime, window);
				} catch (Exception e) {
					window.addOutputLine(e.getMessage());
					// One failed add abandons the remaining adds and skips the reload and the
					// lastDCUpdate stamp.
					return;
				}
			}
		}

		DCSet1 = DCFactory.loadDCArray(st, init.token, init.recoveryTime + 1,true, window);
		
		window.DCchange = true;
		now = Calendar.getInstance().getTime();
		window.lastDCUpdate = now.getTime();
		window.addOutputLine(now.toString()+" Setting DC's complete.");
    }
    
    private void deleteDC() {
    	DCSet serverSet = DCFactory.getDCListFromServer(st, init.token, init.recoveryTime + 1, false, window);
		DCSet selectedDCSet = new DCSet();


		if (serverSet.DClist.size() > 0) {
			//go through the selectedTextArea

			//create a new DC Set which has a count of the DC we want to delete, and their IDs, and say how many we are going to delete.
			DCSet finalDCSet = new DCSet();
			String selectedDC = window.DCArea.getSelectedText();
			if (selectedDC != null) {
				selectedDCSet = DCFactory.loadDCTextArea(false, false, selectedDC, false,init.recoveryTime, window);
				//now loop through the selected DC's and the server list of DC's, and set up a list of the DC's we need to delete
				for (int i=0; i<selectedDCSet.DClist.size(); i++) {
					DCFactory dc = selectedDCSet.DClist.get(i);

					//now we have to get the ID of this DC, so get the hashMap from the serverSet and match the values.
					//dc.time, dc.command and dc.values
					String hmDC = serverSet.DCHashMap.get(""+dc.time + dc.command + dc.values);
					if (hmDC != null) {	
						// The server's ids are copied onto the selected entry so the delete can
						// address it.
						dc.ids = hmDC;
						finalDCSet.DClist.add(dc); //the server has this DC, so delete it from the server.
					}
				}
			} else {
				finalDCSet = serverSet;  //no selected text, delete all of the DC's.
			}
		

			//now ask the user if they want to delete all of the DC's if there are any
			int answer = 1;
			if (finalDCSet.DClist.size() > 0) {
				answer = JOptionPane.showConfirmDialog(window, "OK to delete "+finalDCSet.DClist.size()+" DC's?","Delete DC's",JOptionPane.YES_NO_OPTION);
				if (answer == JOptionPane.YES_OPTION) {
					try {
						serverSet = DCFactory.deleteDClist(st, init.token, finalDCSet, true, init.recoveryTime + 1, true, window);
					} catch (Exception e) {
						window.addOutputLine(e.getMessage());
						return;
					}
					window.addOutputLine(Calendar.getInstance().getTime().toString()+" DC delete complete");
				} else {
					window.addOutputLine(Calendar.getInstance().getTime().toString()+" DC delete cancelled.");
				}
			}
		} else {
			window.addOutputLine(Calendar.getInstance().getTime().toString()+" No DC's to delete.");
		}
		// If nothing was deleted, serverSet is still the server list fetched above, and that is what
		// gets shown.
		DCFactory.writeDCArrayToWindow(serverSet, window);	
		window.DCchange = true;
    }
}
