/*
 * Gathers the app's fixed settings in static fields: gym names, service endpoints, image storage
 * addresses, class and type names of training entries, content types and two tables of integer
 * limits. Many endpoint fields are relative file names with a method query and no host. Derived
 * fields are built by joining one shared file name with a method, so changing that name moves all
 * of them. The CLASS_ names are matched against runtime class names when exercise images are
 * chosen.
 */
package com.syrevan.LifeStyle.library;

public class Constants {

	// Gym name
	public static final String GYM_NAME = "LifeStyle";
	/**
	 * All four names hold the same value now. Keeping them separate lets each use differ without
	 * touching the others.
	 */
	public static final String GYM_NAME_SHORT = "LifeStyle";
	public static final String AMAZON_GYM_NAME = "LifeStyle";
	public static final String WEB_SERVICES_GYM_NAME = "LifeStyle";
	
	// Urls
	public static final String BASE_URL =  "https://www.fitportal.example/ClubApp/";
	
	/**
	 * These paths have no scheme or host of their own.
	 */
	public static final String CREATE_USER_URL = "aws_sdk/aws-php-sample/sample_upload_mobile.php";
	public static final String UPDATE_USER_URL = "aws_sdk/aws-php-sample/sample_update_user_mobile.php";
	public static final String UPDATE_USER_PHOTO_URL = "aws_sdk/aws-php-sample/sample_update_user_mobile_photo.php";
	public static final String TRAINING_PLAN_URL = "api.php";

	/**
	 * Each method query selects the operation on api.php, the same file as TRAINING_PLAN_URL.
	 */
	public static final String EVOLUTION_BODYBUILDING_URL = "api.php?method=addBodyBuildingEvolutions";
	public static final String EVOLUTION_FUNCTIONALTRAINING_URL = "api.php?method=addFunctionalTrainingEvolutions";
	public static final String EVOLUTION_CARDIO_URL = "api.php?method=addCardioEvolutions";
	
	/**
	 * Both start with a slash, unlike the other relative paths, so any code joining them to a base
	 * has to allow for that.
	 */
	public static final String PRINT_TRAINING_PLAN_URL = "/pdf.php?method=generateTrainingPlanInPDF";
	public static final String PRINT_API_TRAINING_PLAN_URL = "/pdf.php";
	
	//Charts
	public static final String URL_MUSCULACAO_CHARTS = "http://www.fitportal.example/ClubApp/charts/areaChart/indexMusculacao.php";
	/**
	 * The chart addresses are complete URLs, usable as they are without any base.
	 */
	public static final String URL_CARDIO_CHARTS = "http://www.fitportal.example/ClubApp/charts/areaChart/indexCardio.php";
	public static final String URL_TREINOFUNCIONAL_CHARTS = "http://www.fitportal.example/ClubApp/charts/areaChart/indexTreinoFuncional.php";
	public static final String URL_GERAL_CHARTS = "https://www.fitportal.example/ClubApp/charts/index.php";

	//Tasks
	public static final String TASKS_URL = "apiTasks.php";
	/**
	 * Derived from TASKS_URL. For example, CLOSE_TASK is "apiTasks.php?method=closeTask".
	 */
	public static final String TASKS_UPDATE_OBSERVATIONS =  TASKS_URL+"?method=updateObservationOfTask";
	public static final String UPDATE_RESPONSIBLE_OF_TASK = TASKS_URL+"?method=updateResponsibleOfTask";
	public static final String CLOSE_TASK =  TASKS_URL+"?method=closeTask";
	public static final String CANCEL_TASK = TASKS_URL+"?method=forceToCloseTask";
	
	
	
	
	//USERS
	public static final String USERS_URL = "apiUsers.php";
	/**
	 * Derived from USERS_URL. For example, LOGIN_URL is "apiUsers.php?method=loginUserEmployee".
	 */
	public static final String LOGIN_URL = USERS_URL+"?method=loginUserEmployee";
	public static final String REGIST_URL =  USERS_URL+"?method=insertUser";
	public static final String GETALLGYMSOFEMPLOYEES = USERS_URL+"?method=getAllGymsOfEmployees";
	public static final String URL_GET_NUMBER_OF_NOTIFICATIONS = USERS_URL+"?method=getNumberOfUnreadNotificationsOfEmployee";
	public static final String URL_GET_ALL_NOTIFICATIONS = USERS_URL+"?method=getAllNotificationsOfEmployee";
	public static final String URL_GET_DETAILS_NOTIFICATIONS = USERS_URL+"?method=getAllNotificationDetails";
	public static final String URL_GET_LAST_PHYSICALCONDICTION = USERS_URL+"?method=getLastPhysicConditionEvaluation";

	/**
	 * These are derived from USERS_URL too, so renaming that file updates them all.
	 */
	public static final String URL_NOTIFICATION_READED = USERS_URL+"?method=setNotificationAsReaded";
	public static final String URL_NOTIFICATION_DELETE_NOTIFICATION_MESSAGE = USERS_URL+"?method=deleteNotificationOfClientOrEmployee";
	public static final String URL_NOTIFICATION_DELETE_ALL_NOTIFICATION_CONVERSATION = USERS_URL+"?method=deleteAllNotificationOfClientOrEmployeeBySubject";
	public static final String URL_POST_SEND_NOTIFICATION = USERS_URL+"?method=sendNotificationToClientOrEmployee";
	public static final String URL_POST_SEND_MULTIPLE_NOTIFICATION = USERS_URL+"?method=sendNotificationToMultipleClients";
	public static final String URL_GET_DETAILS_NOTIFICATIONS_OF_CLIENT_BY_SUBJECT = USERS_URL+"?method=getAllNotificationDetailsOfEmployeeBySubject";
	
	
	//API PUSH NOTIFICATINS
	public static final String GCM_ADD_REGID_URL =  "apiPushNotifications.php?method=addEmployeeGCM";

	/**
	 * These reuse TRAINING_PLAN_URL, so they point at the same file as the training plan calls.
	 */
	public static final String URL_GET_HISTORIC_OF_EVOLUTIONS_BY_PARAMETER = TRAINING_PLAN_URL + "?method=getHistoricOfEvolutionsByParameter";
	public static final String URL_UPDATE_REGIST_IN_HISTORIC_OF_EVOLUTIONS = TRAINING_PLAN_URL + "?method=updateRegistInHistoricOfEvolutions";

	//GroupClasses webservices
	public static final String URL_GET_ALL_GROUP_CLASSES_FUNC = "apiGroupClasses.php?method=getAllGroupClassesMapByEmployee";
	/**
	 * The group class paths are written out in full, not derived, so renaming that file means
	 * editing each one.
	 */
	public static final String URL_GET_DETAILS_GROUP_CLASSES = "apiGroupClasses.php?method=getDetailsGroupClassFromEmployee";
	public static final String URL_GET_HISTORY_ALL_GROUP_CLASSES_FROM_ID = "apiGroupClasses.php?method=getHistoricOfReservationsByGroupClass";
	
	public static final String URL_GROUP_CLASSES_REMOVE_RESERVE = "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses";
	public static final String URL_GROUP_CLASSES_REMOVE_PRE_RESERVE = "apiGroupClasses.php?method=removePreReservationOfClientToActivityGroupClasses";
	public static final String URL_GROUP_CLASSES_BLOCK_CLIENT = "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses";
	
	public static final String URL_GROUP_CLASSES_HISTORY_CHARTS = "https://www.fitportal.example/ClubApp/charts/groupClasses/historyAssiduityMobile.php";
	
	
	public static String[] VERIFY_GYM_GROUP_CLASSES_PRESENCE = new String[]{
    	"Arena",};
	
	
	//images folder params
	public final static int GREEN_COLOR = 76;
	public final static int BLUE_COLOR = 74;
	public final static int RED_COLOR = 76;
	/**
	 * LazyAdapterExeImages appends a category folder and "<id>.png". For example, a CardioFitness
	 * with id "7" gives this address + "cardioFitness/7.png".
	 */
	public static final String AMAZON_IMAGES_URL = "https://s3.amazonaws.com/fitbucket/images/LifeStyle/exercises/";
	public static final String AMAZON_USER_IMAGES_URL = "https://s3.amazonaws.com/fitbucket/images/LifeStyle/users/";
	/**
	 * Employee images sit in a subfolder of the user image address above.
	 */
	public static final String AMAZON_USER_IMAGES_URL_PROF = "https://s3.amazonaws.com/fitbucket/images/LifeStyle/users/employees/";

    /**
     * The group class address ends in a slash, so names can be appended straight onto it.
     */
    public static final String AMAZON_USER_IMAGES_URL_GROUP_CLASSES = "https://s3.amazonaws.com/fitbucket/images/LifeStyle/group_classes/mobile/";
		
	//Finish training plan
	public static final String URL_FINALIZE_TRAINING_PLAN = "api.php?method=finishTrainingPlanOfClient";
	
	/**
	 * Each value must equal a training entry class's simple name, compared without case
	 * (CardioFitness and Alongamentos, for example). A class renamed without updating its value no
	 * longer gets a folder of its own.
	 */
	public final static String CLASS_PLANO_TREINO_FUNCIONAL= "TreinoFuncional";
	public final static String CLASS_PLANO_ALONGAMENTOS = "Alongamentos";
	public final static String CLASS_PLANO_CARDIO = "CardioFitness";
	public final static String CLASS_PLANO_MUSCULACAO = "Musculacao";
	
	/**
	 * These labels are upper case and one contains accented letters, so comparing them with other
	 * text needs matching case and encoding.
	 */
	public final static String TIPO_PLANO_TREINO_FUNCIONAL= "TREINO FUNCIONAL";
	public final static String TIPO_PLANO_ALONGAMENTOS = "ALONGAMENTOS";
	public final static String TIPO_PLANO_CARDIO = "CARDIO FITNESS";
	public final static String TIPO_PLANO_MUSCULACAO = "MUSCULAÇÃO";

	public final static String CONTENT_TYPE_JSON = "application/json";
	public final static String CONTENT_TYPE_PDF = "application/pdf";
	
	public final static String  PREFS_NAME = "com.ovg_manager";
	
	/**
	 * In every group of five, the values never fall as the suffix rises from 25 to 65. At each
	 * suffix, E < G < W < B.
	 */
	public final static int MAX_E_MG_25 = 10;
	public final static int MAX_E_MG_35 = 15;
	public final static int MAX_E_MG_45 = 18;
	public final static int MAX_E_MG_55 = 20;
	public final static int MAX_E_MG_65 = 21;
	
	public final static int MAX_G_MG_25 = 16;
	public final static int MAX_G_MG_35 = 20;
	public final static int MAX_G_MG_45 = 23;
	public final static int MAX_G_MG_55 = 25;
	public final static int MAX_G_MG_65 = 25;
	
	public final static int MAX_W_MG_25 = 20;
	public final static int MAX_W_MG_35 = 22;
	public final static int MAX_W_MG_45 = 25;
	public final static int MAX_W_MG_55 = 27;
	public final static int MAX_W_MG_65 = 27;
	
	public final static int MAX_B_MG_25 = 24;
	public final static int MAX_B_MG_35 = 24;
	public final static int MAX_B_MG_45 = 29;
	public final static int MAX_B_MG_55 = 30;
	public final static int MAX_B_MG_65 = 30;

	/**
	 * The W_ table keeps the same layout and ordering, and each entry is at least as large as the
	 * matching entry without the prefix. For example, W_MAX_E_MG_25 is 19 against MAX_E_MG_25 at
	 * 10.
	 */
	public final static int W_MAX_E_MG_25 = 19;
	public final static int W_MAX_E_MG_35 = 20;
	public final static int W_MAX_E_MG_45 = 23;
	public final static int W_MAX_E_MG_55 = 25;
	public final static int W_MAX_E_MG_65 = 26;
	
	public final static int W_MAX_G_MG_25 = 25;
	public final static int W_MAX_G_MG_35 = 25;
	public final static int W_MAX_G_MG_45 = 29;
	public final static int W_MAX_G_MG_55 = 31;
	public final static int W_MAX_G_MG_65 = 32;
	
	public final static int W_MAX_W_MG_25 = 28;
	public final static int W_MAX_W_MG_35 = 29;
	public final static int W_MAX_W_MG_45 = 32;
	public final static int W_MAX_W_MG_55 = 34;
	public final static int W_MAX_W_MG_65 = 35;
	
	public final static int W_MAX_B_MG_25 = 31;
	public final static int W_MAX_B_MG_35 = 33;
	public final static int W_MAX_B_MG_45 = 36;
	public final static int W_MAX_B_MG_55 = 38;
	public final static int W_MAX_B_MG_65 = 38;
}
