/*
 * Defines integer action codes for startWrapper and holds a privacy-policy text as a shared static
 * buffer. The codes are constants 0 to 3, and the text is built once when the class loads.
 */
package com.mellato.core;

public class Wrapper {

	/**
	 * The four action codes are 0 to 3 and all differ, so a caller can compare an int argument
	 * directly against them.
	 */
	public final static int WRAPPER_ACTION_NO_ACTION = 0;
	public final static int WRAPPER_ACTION_SEND_SMS = 1;
	
	public final static int WRAPPER_ACTION_OPEN_MORE_GAMES_URL = 2;
	public final static int WRAPPER_ACTION_OPEN_BUY_GAME_URL = 3;
	/**
	 * Public, static and not final, so any code can replace or edit this buffer, and every reader
	 * sees the change. Paragraphs are separated by embedded "\n\n" pairs, so the text is laid out
	 * for display as it stands.
	 */
	public static StringBuffer PRIVACY_POLICY_TEXT = new StringBuffer("PRIVACY POLICY\n" +
			"\n" +
			"This privacy policy (hereafter referred to as the \"Privacy Policy\") is applicable to our " +
			"websites, applications, games and other activities that are offered by us on or through our " +
			"websites. (Our websites, all the web pages that are part of the websites, and such " +
			"applications, games and activities are hereafter collectively referred to as the " +
			"\"Services\") Lumen Softworks (hereafter referred to as \"LUMENSOFTWORKS\"), is the responsible " +
			"party as referred to in the Dutch Personal Data Protection Act (Wet Bescherming Persoonsgegevens). " +
			"LUMENSOFTWORKS may use affiliates\' or reputable third parties\' services for the processing of " +
			"personal data collected on or through the Services. By using or accessing our Services, you are " +
			"accepting the practices described in this Privacy Policy. \n\n" +
			"1. About Our Services \n" +
			"1.1 Our Services offer a diverse, current, and exciting mix of online and mobile (wireless) " +
			"applications and games created by LUMENSOFTWORKS, as well as games created by independent " +
			"developers and LUMENSOFTWORKS partners. Players can access our Services to play games without " +
			"registering; however, they may choose to register to create a public or semi-public profile. " +
			"Depending on the application or game additional options may be available for registered users. \n\n" +
			"2. The Information We Collect \n" +
			"\n" +
			"The information that our Services collect includes (among others) the following: \n\n" +
			"a) IP address, Cookies, and Web Beacons \n\n" +
			"2.1 When you visit our Services, our servers automatically save your computer\'s IP address. IP " +
			"addresses will be collected, along with information about the actual web pages that you visit " +
			"on the Services. If you arrive at the Services via a link from another website, the URL of the " +
			"linking website and the URL of any website that you link to next will also be collected. \n\n" +
			"2.2 In addition, we store certain information from your browser, using \"cookies.\" A cookie is " +
			"a piece of data stored on the user\'s computer and is tied to information about the user. " +
			"LUMENSOFTWORKS may use cookies, web beacons (web bugs), or similar technologies to enhance and " +
			"personalize your experience on the Services, including the following: \n\n" +
			"(a) to operate and improve offerings on the Services; \n\n" +
			"(b) to help authenticate you when you are on the Services; \n\n" +
			"(c) to remember your preferences and registration information, as applicable; \n\n" +
			"(d) to present and help measure and research the effectiveness of LUMENSOFTWORKS\'s offerings, " +
			"advertisements, and email communications; and \n\n" +
			"(e) to customize the content and advertisements provided to you through the Services. \n\n" +
			"2.3 LUMENSOFTWORKS may also use ad network providers to help present advertisements on the " +
			"Services. These ad network providers use cookies, web beacons, or similar technologies to help " +
			"the presenting, better targeting, and measuring of the effectiveness of their advertisements, " +
			"using data gathered over time and across their networks of web pages to determine or predict " +
			"the characteristics and preferences of their audiences. LUMENSOFTWORKS offers some services in " +
			"connection with other websites. Personal information that you provide to those sites may be " +
			"sent to LUMENSOFTWORKS in order to deliver these services. LUMENSOFTWORKS processes such " +
			"information in accordance with this Privacy Policy. \n\n" +
			"2.4 LUMENSOFTWORKS may also use third-party payment service providers (\"PSP\"), offering payment " +
			"transaction services to LUMENSOFTWORKS in order to sell a product or service through the " +
			"Services. Whenever you buy something from the Services (e.g., a virtual game item or a " +
			"subscription for a game download), the information that you provide to the PSP is subject to " +
			"their privacy policies, not ours. You explicitly consent that LUMENSOFTWORKS may provide " +
			"personal information collected from you to a PSP for the purpose of the offering of the " +
			"payment-transaction service whenever you buy something from the Website(s) and that such PSP " +
			"may use such data for (statistical) analysis of payment transactions. LUMENSOFTWORKS shall be " +
			"allowed to notify a PSP regarding a user that engages in (or who a party believes has engaged " +
			"in) any activity that is illegal, that violates any person\'s rights, or that led to such " +
			"user\'s suspension or termination of use of the Services. \n\n" +
			"2.5 LUMENSOFTWORKS may share demographic information (certain anonymous information about you " +
			"as a user, such as age and country) with certain ad network providers to help them deliver " +
			"more relevant advertisements through their ad networks. The use of cookies, web beacons, or " +
			"similar technologies by such third parties as ad network providers is subject to their own " +
			"privacy policies, not this Privacy Policy. \n\n" +
			"2.6 Most browsers are initially set to accept cookies, but you can (re)set your browser to " +
			"refuse all cookies or to indicate when a cookie is being sent. You can opt out of receiving " +
			"cookies from certain third-party advertising networks by resetting your browser. However, some " +
			"features and services may not function properly if cookies are disabled. \n\n" +
			"b) Personal Data, Including Your E-mail Address \n\n" +
			"2.7 You may choose to register with us for a better application or game experience and/or to " +
			"create a public or semi-public profile for participating in our social gaming network. This " +
			"includes, for example: overviews of high scores, achievements listings, and individual game " +
			"recommendations on the Services. When you register with us, you provide us with certain " +
			"personal information, such as a username, nickname, date and month of birth, zip code, and " +
			"your email address. The nickname you disclose in that respect may also become publicly " +
			"accessible. \n\n" +
			"2.8 If you decide to disclose information in a public venue or in games, we will consider that " +
			"information as part of the public domain. This information will be accessible to any person " +
			"who uses the Services. \n\n" +
			"2.9 We only collect email addresses that were provided to us directly by you. Your email " +
			"address will only be used for the following purposes: \n\n" +
			"(i) the promotion of (new) applications and games; \n\n" +
			"(ii) service emails (on updates, new design, new features, etc.); \n\n" +
			"(iii) administrative purposes; \n\n" +
			"(iv) delivering messages you have allowed us to pass on (e.g., from other people in your social network). \n\n" +
			"2.10 Without your approval, we will not: \n\n" +
			"(a) make your email address visible on the Services; \n\n" +
			"(b) use your email address for purposes other than those described in article 2.9 hereof; \n\n" +
			"(c) transfer your email address or other personal information to third parties, except in those limited cases as described in this Privacy Policy. \n\n" +
			"c) Combination of Personal Data \n\n" +
			"2.11 For optimizing our support and the Services, and for the purposes mentioned in this article 2, we are entitled to combine your personal data (including your email address, as applicable) with other information about you collected by or provided to us. \n" +
			"\n" +
			"3. To Whom Does LUMENSOFTWORKS Provide This Information? \n\n" +
			"3.1 LUMENSOFTWORKS may provide information to any party whose services it engages for the " +
			"purposes of its normal operations (for example, those partners who assist us by providing " +
			"technical or operational facilities for the Services and so forth). We may also supply " +
			"information to other parties if we are required to do so by law or by a ruling handed down " +
			"by a court of law. LUMENSOFTWORKS does not provide personal details to other parties for " +
			"commercial, advertising, or marketing purposes, except if you explicitly give us permission " +
			"to do so, or if doing so is part of a specific program or operation for which you have " +
			"registered. In such case, you may withdraw your permission at any time. \n\n" +
			"4. Why Do We Collect Information? \n\n" +
			"4.1 We use personal details and other information to maintain the general and personified " +
			"content and functionality of the Services. In addition, we use personal details to make it " +
			"possible to accommodate your requests, and so that we are able to provide you with service " +
			"when using (one of) our Services and for the purposes set out elsewhere in this Privacy Policy. \n" +
			"\n" +
			"5. Access to the Information We Have Collected about You \n\n" +
			"5.1 Your personal data will be stored by LUMENSOFTWORKS. \n\n" +
			"5.2 In general, if you wish to have access to your personal data to correct or delete the information that we have collected about you, please send a request to supportATlumensoftworks.example, detailing your request and the data you have provided to us. \n\n" +
			"5.3 Parents of users under the age of 16: If you wish to have access to your child\'s personal data to view, correct, or delete the information that we have collected about your child, please send a request to supportATlumensoftworks.example, detailing your request. \n" +
			"\n" +
			"6. Security \n\n" +
			"6.1 You post personal data and any other content on the Services at your own risk and in " +
			"accordance with article 7 (\"Your Responsibilities\") of the Terms of Use. Please be aware that " +
			"no security measures are perfect or impenetrable. We cannot control the actions of other users " +
			"with whom you choose to share your profile and information. Therefore, we cannot and do not " +
			"guarantee that any content you post on the Services will not be viewed by unauthorized " +
			"persons. We are not responsible for circumvention of any privacy settings or security " +
			"measures contained on the Services. You understand and acknowledge that, even after removal, " +
			"copies of personal data or content may remain viewable in cached and archived pages, or if " +
			"other users have copied or stored your personal data or content. \n\n" +
			"6.2 We have implemented appropriate measures to safeguard and help prevent unauthorized " +
			"access, to maintain data security, and to correctly use the information we collect online. " +
			"Your personal data visible on the Services (such as any public comments posted by you and/or " +
			"any data in your profile) are accessible to third parties, and you acknowledge and agree " +
			"that such third parties are able to copy such information to their own websites or other " +
			"locations. \n\n" +
			"6.3 Your personal data will only be stored for a period necessary for your uses of the " +
			"Services for the purposes as described in this Privacy Policy. \n" +
			"\n" +
			"7. Kids \n\n" +
			"7.1 Users under the age of 16 will be notified not to submit any personal data without the consent of their parent or legal guardian. \n" +
			"\n" +
			"8. Miscellaneous \n\n" +
			"8.1 We reserve the right to amend our Privacy Policy. Amendments will be effective as of the " +
			"moment of publication on the Services. You should check the Services regularly for " +
			"amendments. \n\n" +
			"8.2 The Internet is a global environment, and using the Internet necessarily involves the " +
			"collection and processing of personal data on an international basis. Therefore, by using " +
			"(one or more of) our Services, you acknowledge and agree to our processing of personal data " +
			"in this way. \n\n" +
			"8.3 Our Services may contain links to other websites. We are not responsible for the " +
			"privacy practices of other websites. We encourage users to be aware when they leave our site " +
			"to read the privacy statements of each and every website that collects personally " +
			"identifiable information. This Privacy Policy applies solely to information collected by us. \n\n" +
			"8.4 In the event of a transfer of (one of our) Services to a third party, we may transfer " +
			"to such third party all personal information that we collected about you in accordance with " +
			"this Privacy Policy. In such an event, users who have provided email addresses to us will be " +
			"notified when information about those users is transferred and becomes subject to a different " +
			"privacy policy. \n\n" +
			"8.5 We also have Terms of Use that are applicable to your use of the Services. In the case of a contradiction between the Terms of Use and this Privacy Policy, this Privacy Policy prevails. \n\n" +
			"8.6 This Privacy Policy shall be governed by the laws of the Russian Federation and submitted to the exclusive jurisdiction of the courts in the Russian Federation. \n\nIf you have any additional questions or requests, you may send an email to supportATlumensoftworks.example.");
	
	
	/**
	 * The argument is accepted but not stored.
	 */
	public Wrapper(Object md){
		
	}
	 
	/**
	 * Private, so code outside the class must use the constructor that takes an Object.
	 */
	private Wrapper(){
		
	}
	/**
	 * Takes one of the WRAPPER_ACTION_ codes declared above.
	 */
	public void startWrapper(int wrapperAction){
		
	}
}
