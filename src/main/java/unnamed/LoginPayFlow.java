/*
 * Runs a login-and-payment sequence as a polling state machine. runFlow loops on the step field,
 * calls the network helpers directly, and shows dialogs or a text form whose callbacks change step
 * or clear running. Credentials, login key and proxy setting are read from the client's store at
 * construction; a new key or registered account is written back when obtained, and the proxy
 * choice only on success. requestDeduction returns a log id and a top-up address that deductFee
 * and topUp send later. run, meant for its own thread, redraws messages and a progress bar every
 * ten milliseconds until running is cleared.
 */
package unnamed;

import gameislive.HttpClient;
import gameislive.HttpRequest;
import gameislive.HttpResponse;
import gameislive.Protocol;
import quickgame.client.GameClient;
import quickgame.client.gui.ChoiceDialog;
import quickgame.client.gui.DialogEvent;
import quickgame.client.gui.DialogListener;
import quickgame.client.gui.MessagePanel;
import quickgame.client.gui.NoticeDialog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class LoginPayFlow implements Runnable,DialogListener,CommandListener{
	/**
	 * Session key from the store or the last successful login; runFlow treats null, empty or the
	 * literal text "null" as no key.
	 */
	String loginKey;
	String userName;
	String password;
	/**
	 * Sent as parameter "c" (or as the client code argument) with every request.
	 */
	static String clientCode="0A07";
	/**
	 * Comes from the "CP" application property, with "0" as the fallback.
	 */
	String cpId="0";
	String version;
	int opType;//1 charges 4 yuan, any other value 2 yuan
	/**
	 * Sent as "opd" next to opType ("op") in both payment requests.
	 */
	int opDetail;
	/**
	 * Passed to every request; set from the stored setting or the proxy dialog.
	 */
	boolean useProxy=false;
	/**
	 * Amount handed to Protocol.recharge by topUp.
	 */
	int chargeAmount=200;
	
	GameClient client;
	ChoiceDialog proxyDialog;
	ChoiceDialog loginDialog;
	ChoiceDialog rechargeFailDialog;
	MessagePanel messagePanel;
	NoticeDialog noticeDialog;
	
	Form inputForm;
	TextField userField;
	TextField passwordField;
	Command okCommand;
	Command cancelCommand;
	
	String registerUrl="http://wap.playportal.example:9080/gs/fereg.do?";
	String loginUrl="http://wap.playportal.example:9080/gs/felogin.do?";
	String checkPayUrl="http://wap.playportal.example:9080/gs/fechargecheck.do?";
	/**
	 * Filled by requestDeduction: addCoinUrl goes to Protocol.recharge and logId is sent as "lid"
	 * by deductFee.
	 */
	String addCoinUrl="";
	String logId="";
	String payUrl="http://wap.playportal.example:9080/gs/fechargeuse.do?";
	/**
	 * State of runFlow: 0 proxy question, 1 key login, 2 name login, 3 register, 4 login-failed
	 * menu, 5 waiting on the input form (no case, so the loop idles), 6 balance check, 7
	 * deduction, 8 top-up, 9 top-up-failed menu, 100 success, 101 payment failure, 102 hop to 9,
	 * 103 registration failure; 103 still fits in a byte.
	 */
	byte step=0;
	/**
	 * Cleared by dialog callbacks; ends both runFlow and the render loop in run.
	 */
	boolean running=true;
	/**
	 * Cycles 0 to 39; divided by 4 it picks which of the ten bars is highlighted.
	 */
	int animFrame=0;
	String lastError="";
	/**
	 * Only loginAccount sets this, and only to -106; nothing resets it.
	 */
	int lastCode=0;

	//each method only runs while its value matches the entry of BattleConstants.CHECKS with the same index
	public static int GUARD_8=28196;
	public static int GUARD_9=12141;
	public static int GUARD_10=17794;
	public static int GUARD_11=35839;
	public static int GUARD_12=40960;
	public static int GUARD_13=29432;

	LoginPayFlow(int op,int opDetail,GameClient c){
		this.opType=op;
		this.opDetail=opDetail;
		MIDlet midlet=(GameMIDlet)c.getMidlet();
		version=midlet.getAppProperty("MIDlet-Version");

		try{
			// If the property is absent, trim throws on null and the catch sets "0"; the null test
			// after it only catches an empty value.
			cpId=midlet.getAppProperty("CP").trim();
			if(cpId==null||cpId.equals(""))
				cpId="0";
		}catch(Exception e){
			e.printStackTrace();
			cpId="0";
		}
		System.out.println("cpid:"+cpId);
		if(version==null||version.equals(""))
			version="1";

		client=c;
		GameClient.openStore();
		loginKey=GameClient.loadLoginKey();
		userName=GameClient.loadUserName();
		password=GameClient.loadPassword();

		// Stored 1 means proxy on and start at key login, -1 means ask first (step 0), any other
		// value means no proxy and key login.
		byte uPX=GameClient.loadProxySetting();
		step=1;
		if(uPX==1){
			useProxy=true;
			System.out.println("使用代理");
		}else if(uPX==-1){
			step=0;
			System.out.println("设置代理");
		}
		GameClient.closeStore();

		messagePanel=new MessagePanel(c);
		System.out.println(userName+" , ***");
	}

	/**
	 * Blocks the calling thread until running is cleared and returns true only if the loop stopped
	 * at step 100; opTime is how many deductions must succeed.
	 */
	final  boolean runFlow(int opTime){
		if(GUARD_8!=BattleConstants.CHECKS[8])
			return false;
		int p=0;
		boolean newUser=false;
		while(running){
			switch(step){
				case 0:
					// Each dialog is built only while its field is null; the callback nulls it
					// again, so revisiting the state shows it anew.
					if(proxyDialog==null){
						proxyDialog=new ChoiceDialog(
							new String[] { "是", "否", "退出"},
							null,"使用代理连接吗？",null,client);
						proxyDialog.setStyle(4);
						proxyDialog.setWidth(client.screenWidth);
						proxyDialog.setPosition(0,client.screenHeight-proxyDialog.getHeight());
						proxyDialog.setListener(this);
						proxyDialog.setSoftKeys((byte)0,(byte)-1);
						client.showDialog(proxyDialog);
					}
					break;
				case 1:
					if(loginKey==null||loginKey.equals("null")||loginKey.equals("")){
						step=2;
						break;
					}
					showMessage("正在登录！");
					boolean b=loginAccount(true);
					if(b){
						step=6;
						showMessage("登录成功！");
					}else{
						showMessage("登录失败！");
						//code -106 leads back to the proxy question
						if(lastCode!=-106)
							step=2;
						else
							step=0;
					}
					break;
				case 2:
					if(userName==null||userName.equals("null")||userName.equals("")){
						step=3;
						break;
					}
					showMessage("使用用户名登录!");
					b=loginAccount(false);
					if(b){
						step=6;
						showMessage("登录成功!");
					}else{
						step=4;
						showMessage("登录失败！");
					}
					break;
				case 3:
					//quick registration through the portal, then sign in with the new account
					showMessage("正在为您快速注册一个帐号！");
					if(registerAccount()){
						step=2;
						newUser=true;
						showMessage("注册成功！");
					}else
						step=103;
					break;
				case 4:
					if(loginDialog==null){
						loginDialog=new ChoiceDialog(new String[] { "注册新帐号", "输入拉阔ID", "代理设置" },
							null,"登录失败",null,client);
						loginDialog.setStyle(4);
						loginDialog.setWidth(client.screenWidth);
						loginDialog.setPosition(0,loginDialog.getCenterY());
						loginDialog.setListener(this);
						loginDialog.setSoftKeys((byte)0,(byte)-1);
						client.showDialog(loginDialog);
					}
					break;
				case 6:
					//success login
					showMessage("正在检查您的帐号是否有充足的余额付费！");
					boolean ca=requestDeduction();
					if(ca){
						step=7;
					}else{
						step=8;
						showMessage("余额不足！");
					}
					break;
				case 7:
					// p counts successful deductions across visits to this state, so the price
					// message appears only before the first.
					if(p==0)
						showMessage("开始扣费，该应用收取"+(opType==1?4:2)+"元人民币。");
					ca=deductFee();
					if(ca){
						p++;
						if(p>=opTime){
							step=100;
							showMessage("扣费成功!");
						}
						else
							step=7;
					}
					else{
						// A failure after at least one success still ends as success: with opTime
						// 3, two successes then a failure give step 100.
						if(p>=1){
							step=100;
							showMessage("扣费成功!");
						}else{
							step=101;
							showMessage("扣费失败！");
						}
					}
					break;
				case 8:
					showMessage("正在为您充值！");
					ca=topUp();
					if(ca){
						step=6;
						showMessage("充值成功！");
					}else{
						step=102;
						showMessage("充值失败！请检查手机的网络设置，或者到官网充值。");
					}
					// Waits three seconds after the top-up attempt before the next state,
					// whichever way it went.
					pause(3000);
					break;
				case 9:
					if(rechargeFailDialog==null){
						rechargeFailDialog=new ChoiceDialog(new String[] { "再试一次", "到官网充值", "退出" },
							null,"充值失败",null,client);
						rechargeFailDialog.setStyle(4);
						rechargeFailDialog.setWidth(client.screenWidth);
						rechargeFailDialog.setPosition(0,rechargeFailDialog.getCenterY());
						rechargeFailDialog.setListener(this);
						rechargeFailDialog.setSoftKeys((byte)0,(byte)-1);
						client.showDialog(rechargeFailDialog);
					}
					break;
				case 100:
					if(noticeDialog==null){
						GameClient.openStore();
						// The proxy choice is persisted only here, once payment has succeeded.
						GameClient.saveProxySetting(useProxy?(byte)1:(byte)0);
						GameClient.closeStore();
						// A freshly registered user is shown the generated name and password,
						// since registerAccount created them.
						if(newUser){
							noticeDialog=new NoticeDialog("请牢记您的用户名：\""+userName+"\"密码：\""+password+"\"，同时注意保存游戏进度以免数据丢失！",
								"付费成功",5,client);
						}else
							noticeDialog=new NoticeDialog("付费成功，请注意保存您的游戏进度以免数据丢失！",null,3,client);
						noticeDialog.setSoftKeys((byte)0,(byte)-1);
						noticeDialog.setListener(this);
						client.showDialog(noticeDialog);
					}
					break;
				case 101:
					if(noticeDialog==null){
						noticeDialog=new NoticeDialog("付费失败，可能是网络不稳定，是否再试一次？",null,3,client);
						noticeDialog.setSoftKeys((byte)0,(byte)1);
						noticeDialog.setListener(this);
						client.showDialog(noticeDialog);
					}
					break;
				case 102:
					step=9;
					break;
				case 103:
					if(noticeDialog==null){
						noticeDialog=new NoticeDialog("注册失败，请您检查手机的网络设置，或尝试使用代理！"+lastError,
							null,6,client);
						noticeDialog.setSoftKeys((byte)0,(byte)-1);
						noticeDialog.setListener(this);
						client.showDialog(noticeDialog);
					}
					break;
				default:
			}
			// States that wait on a dialog just recheck every 200 ms until a callback changes step
			// or running.
			pause(200);
		}

		if(step==100){
			return true;
		}else
			return false;
	}

	final void pause(long millis){
		if(GUARD_11!=BattleConstants.CHECKS[11])
			return;
		try{
			Thread.sleep(millis);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Adds a line to the shared panel that render draws, so status text shows on the next frame.
	 */
	final synchronized void showMessage(String message){
		if(GUARD_11!=BattleConstants.CHECKS[11])
			return;
		messagePanel.addMessage(message,"提醒您 ");
	}

	/**
	 * Repaints until running is cleared, independently of runFlow's loop.
	 */
	public final void run(){
		if(GUARD_10!=BattleConstants.CHECKS[10])
			return;
		while(running){
			render();
			try{
				Thread.sleep(10);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	final void showLoginForm(){
		if(GUARD_11!=BattleConstants.CHECKS[11])
			return;
		// Flushes and waits until the dialog just closed by onComponentAction is gone before
		// replacing the screen.
		while(client.activeDialog()!=null){
			client.flush();
			pause(10);
		}

		inputForm=new Form("输入用户名和密码");
		okCommand=new Command("确定",Command.OK,0);
		cancelCommand=new Command("取消",Command.CANCEL,1);
		userField=new TextField("用户名","",20,TextField.ANY);
		passwordField=new TextField("密码","",20,TextField.PASSWORD);
		inputForm.append(userField);
		inputForm.append(passwordField);
		inputForm.addCommand(okCommand);
		inputForm.addCommand(cancelCommand);
		inputForm.setCommandListener(this);

		GameMIDlet midlet=(GameMIDlet)client.getMidlet();
		// The form replaces the game canvas; commandAction switches back.
		midlet.display.setCurrent(inputForm);
	}

	public final void commandAction(Command c,Displayable d){
		if(GUARD_11!=BattleConstants.CHECKS[11])
			return;
		if(c==okCommand){
			// With either field blank, OK is ignored and the form stays up.
			if(!passwordField.getString().trim().equals("")&&!userField.getString().trim().equals("")){
				userName=userField.getString().trim();
				password=passwordField.getString().trim();
				// The entered account goes straight to name login in runFlow's loop.
				step=2;
				GameMIDlet midlet=(GameMIDlet)client.getMidlet();
				midlet.display.setCurrent(client);
				inputForm=null;
				okCommand=null;
				cancelCommand=null;
				userField=null;
				passwordField=null;
			}
		}else if(c==cancelCommand){
			GameMIDlet midlet=(GameMIDlet)client.getMidlet();
			midlet.display.setCurrent(client);
			inputForm=null;
			okCommand=null;
			cancelCommand=null;
			userField=null;
			passwordField=null;
			// Cancel returns to the login-failed menu.
			step=4;
		}
	}

	/**
	 * Handles the choice made in whichever dialog is showing; the dialog field is compared by
	 * identity to tell them apart.
	 */
	public final void onComponentAction(DialogEvent e){
		if(GUARD_8!=BattleConstants.CHECKS[8])
			return;
		if(e==proxyDialog){
			// Index 0 turns the proxy on, 1 off, both going to key login; any other choice ends
			// the flow.
			if(proxyDialog.getSelectedIndex()==0){
				useProxy=true;
				step=1;
			}else if(proxyDialog.getSelectedIndex()==1){
				useProxy=false;
				step=1;
			}else
				running=false;
			proxyDialog=null;
			client.closeDialog();
		}
		else if(e==noticeDialog){
			noticeDialog=null;
			client.closeDialog();
			// Closing the notice ends the flow after success, and sends payment or registration
			// failure back to the proxy question.
			if(step==100){
				running=false;
			}else if(step==101){
				step=0;
			}else if(step==103){
				step=0;
			}
		}
		else if(e==loginDialog){
			int index=loginDialog.getSelectedIndex();
			loginDialog=null;
			client.closeDialog();
			if(index==1){
				//拉阔ID
				step=5;
				showLoginForm();
			}else if(index==0){
				//注册新帐号
				step=3;
			}else if(index==2)
				//代理设置
				step=0;
		}else if(e==rechargeFailDialog){
			int index=rechargeFailDialog.getSelectedIndex();
			rechargeFailDialog=null;
			client.closeDialog();
			if(index==0){
				step=0;
			}else if(index==1){
				try{
					// Opens the web top-up page with the key, user name and password in the query,
					// then ends the flow.
					client.getMidlet().platformRequest("http://www.playportal.example/wap/xy/userindex.do?livekey="+loginKey+"&u="+userName+"&p="+password);
				}catch(Exception me){
					me.printStackTrace();
				}
				running=false;
			}else if(index==2){
				running=false;
			}
		}
	}
	
	/**
	 * Any event from the notice dialog ends the flow, whatever the step.
	 */
	public final void onComponentEvent(DialogEvent e){
		if(GUARD_12!=BattleConstants.CHECKS[12])
			return;
		if(e==noticeDialog){
			noticeDialog=null;
			client.closeDialog();
			running=false;
		}
	}
	
	/**
	 * A cancel is handled exactly like a selection.
	 */
	public final void onComponentCancel(DialogEvent event){
		if(GUARD_8!=BattleConstants.CHECKS[8])
			return;
		onComponentAction(event);
	}

	final void render(){
		if(GUARD_12!=BattleConstants.CHECKS[12])
			return;
		Graphics g=client.getGraphics();
		g.setColor(0);
		g.fillRect(0,0,client.screenWidth,client.screenHeight);

		synchronized(messagePanel){
			messagePanel.draw(g);
		}
		// The bar is hidden only at step 0, while the proxy question is up.
		if(step>0)
			drawProgress(g);
		client.flush();
	}

	/**
	 * Ten 8-pixel squares with 2-pixel gaps, 98 pixels wide; x starts 45 left of centre, so a
	 * 240-wide screen gives 75.
	 */
	final void drawProgress(Graphics g){
		if(GUARD_9!=BattleConstants.CHECKS[9])
			return;
		int x=0,y=0,clipX=0,clipY=0;
		int segNum=10;
		int barW=8,barH=8;
		x=(client.screenWidth)/2;
		x=x-(segNum*barW/2)-4-1;
		y=(client.screenHeight-barW)/2;
		for(int i=0;i<segNum;i++){
			// Each square stays highlighted for four frames; animFrame 13 lights square 3, drawn
			// one pixel larger on every side in grey.
			if(i!=animFrame/4){
				g.setColor(0xeeeeee);
				g.fillRect(x+i*barW+i*2,y,barW,barH);
			}else{
				g.setColor(0x777777);
				g.fillRect(x+i*barW+i*2-1,y-1,barW+2,barH+2);
			}
		}
		animFrame++;
		if(animFrame==40)
			animFrame=0;
	}
	
	/**
	 * Asks the portal to create an account; the reply is "code,user,password" and a code of zero
	 * or more saves the pair to the store.
	 */
	final  boolean registerAccount(){
		if(GUARD_8!=BattleConstants.CHECKS[8])
			return false;
		System.out.println("快速注册");
		Hashtable ht=new Hashtable();
		ht.put("api.url",registerUrl);
		ht.put("c",clientCode);
		ht.put("m","13800138000");
		ht.put("cp",cpId);
		int reT=0;
		try{
			int code=0;
			String str="";
			while(true){
				if(reT>=2)
					break;
				
				str=Protocol.request(ht,useProxy);
				String[] s=Protocol.split(str,",");
				if(s!=null){
					code=Integer.parseInt(s[0]);
					if(code>=0){
						userName=s[1];
						password=s[2];
						GameClient.openStore();
						GameClient.saveAccount(userName,password);
						GameClient.closeStore();
						System.out.println("register succeful!");
						return true;
					}else if(code==-106){
						// -106 adds to the counter twice per pass, so it allows one attempt where
						// other failures allow two.
						reT++;
					}
				}
				reT++;
				System.out.println("注册尝试次数:"+reT);
			}
			
			System.out.println("error in register,string= "+str);
			lastError="code="+code+" msg="+str;
		}catch(Exception e){
			e.printStackTrace();
			lastError=lastError+" [EXCEPTION]\n"+e.getMessage();
		}
		return false;
	}

	/**
	 * With nok true it logs in by the stored key, otherwise by user name and password.
	 */
	final boolean loginAccount(boolean nok){
		if(GUARD_10!=BattleConstants.CHECKS[10])
			return false;
		System.out.println("登录拉阔社区");
		Hashtable ht=new Hashtable();
		ht.put("api.url",loginUrl);
		ht.put("cp",cpId);
		if(nok){
			System.out.println("使用上一次登录的key登录："+loginKey);
			ht.put("k",loginKey);
		}
		else{
			System.out.println("使用帐号登录: "+userName+",***");
			ht.put("u",userName);
			ht.put("p",password);
		}
		ht.put("c",clientCode);
		int reT=0;
		try{
			String str="";
			int code=0;
			while(true){
				if(reT>=2)
					break;
				
				str=Protocol.request(ht,useProxy);
				String[] s=Protocol.split(str,",");
				if(s!=null){
					code=Integer.parseInt(s[0]);
					if(code>=0){
						// The reply's second field is the new key and its fifth the account name;
						// a differing name is saved with the current password.
						loginKey=s[1];
						GameClient.openStore();
						GameClient.saveLoginKey(loginKey);
						if(!userName.equals(s[4])){
							userName=s[4];
							GameClient.saveAccount(userName,password);
						}
						GameClient.closeStore();
						
						if(s.length>=6)
							System.out.println(s[5]);
						
						System.out.println("login succeful! key= "+loginKey);
						return true;
					}
					else if(code==-106){
						// Recorded so runFlow sends this failure back to the proxy question.
						lastCode=code;
						reT++;
					}
					reT++;
					System.out.println("登录尝试次数:"+reT);
				}
			}
			
			lastError="code="+code+" msg="+str;
			System.out.println("error in login,string= "+str);
		}catch(Exception e){
			lastError=lastError+" [EXCEPTION]\n"+e.getMessage();
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * POSTs the form body; the reply is a signed byte code followed, when it is zero or more, by
	 * three UTF strings: message, top-up address and log id.
	 */
	final  boolean requestDeduction(){
		if(GUARD_11!=BattleConstants.CHECKS[11])
			return false;
		System.out.println("开始申请扣费");
		Hashtable ht=new Hashtable();
		ht.put("Content-Type","application/x-www-form-urlencoded");
		String qi="k="+loginKey+"&c="+clientCode+"&cp="+cpId+"&v="+version+"&op="+opType+"&opd="+opDetail;
		HttpRequest request=new HttpRequest(checkPayUrl,"POST",qi.getBytes(),ht);
		int reT=0;
		try{
			HttpResponse r;
			byte[] bb;

			while(true){
				if(reT>=2)
					break;
				
				r=HttpClient.execute(request,useProxy,"");
				bb=r.getData();
				DataInputStream dis=new DataInputStream(new ByteArrayInputStream(bb));
				byte code=dis.readByte();
				if(code>=0){
					String msg=dis.readUTF();
					addCoinUrl=dis.readUTF();
					logId=dis.readUTF();
					System.out.println("addCoinUrl: "+addCoinUrl);
					System.out.println("logid: "+logId);
					// 2 means the balance covers the charge; 1 returns false at once so runFlow
					// tops up; other non-negative codes are retried.
					if(code==2){
						System.out.println("申请扣费成功！msg="+msg);
						return true;
					}else if(code==1){
						System.out.println("申请扣费失败，拉币不足!msg="+msg);
						return false;
					}
				}else{
					lastError="code="+code+" msg="+new String(bb);
					System.out.println("error in checkCanPayCharge,string="+new String(bb));
				}
				reT++;
				System.out.println("申请扣费尝试次数:"+reT);
			}
		}catch(Exception e){
			lastError=lastError+" [EXCEPTION]\n"+e.getMessage();
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Buys chargeAmount through Protocol.recharge at the address from requestDeduction; on success
	 * the reply's second and third fields are the total and the amount added.
	 */
	final  boolean topUp(){
		if(GUARD_8!=BattleConstants.CHECKS[8])
			return false;
		System.out.println("开始充值");
		int reT=0;
		try{
			while(true){
				if(reT>=2)
					break;
				
				String str=Protocol.recharge(clientCode,version,loginKey,useProxy,addCoinUrl,cpId,chargeAmount);
				String[] s=Protocol.split(str,",");
				if(s!=null){
					int code=Integer.parseInt(s[0]);
					if(code>=0){
						System.out.println("充值成功：");
						System.out.println("总拉币数："+s[1]);
						System.out.println("充值数："+s[2]);
						return true;
					}else{
						lastError="code="+code+" msg="+str;
						System.out.println("充值失败！ string= "+str);
					}
				}
				reT++;
				System.out.println("充值尝试次数:"+reT);
			}
		}catch(Exception e){
			lastError=lastError+" [EXCEPTION]\n"+e.getMessage();
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same request as requestDeduction plus the log id; a reply byte of zero or more is success, a
	 * negative one is followed by a UTF error message.
	 */
	final  boolean deductFee(){
		if(GUARD_10!=BattleConstants.CHECKS[10])
			return false;
		System.out.println("开始扣费");
		Hashtable ht=new Hashtable();
		ht.put("Content-Type","application/x-www-form-urlencoded");
		String qi="k="+loginKey+"&c="+clientCode+"&cp="+cpId+"&v="+version+"&op="+opType+"&opd="+opDetail+"&lid="+logId;
		HttpRequest request=new HttpRequest(payUrl,"POST",qi.getBytes(),ht);
		int reT=0;
		try{
			HttpResponse r;
			byte[] bb;

			while(true){
				if(reT>=2)
					break;
				
				r=HttpClient.execute(request,useProxy,"");
				bb=r.getData();
				DataInputStream dis=new DataInputStream(new ByteArrayInputStream(bb));
				byte code=dis.readByte();
				if(code>=0){
					System.out.println("扣费成功");
					return true;
				}else{
					String str=dis.readUTF();
					System.out.println("error in checkCanPayCharge,string="+str);
					lastError="code="+code+" msg="+str;
				}
				reT++;
				System.out.println("扣费尝试次数:"+reT);
			}
		}catch(Exception e){
			lastError=lastError+" [EXCEPTION]\n"+e.getMessage();
			e.printStackTrace();
		}
		return false;
	}
}
