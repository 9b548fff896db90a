/*
 * Shows a search field with history, scope tabs and paginated results, fed by SearchApi
 * suggestions. Once the trimmed query has at least three characters, one effect waits out typing
 * and fetches the first page for the selected tab's scope. A second effect asks again with a
 * larger limit each time limit grows past 25, and merges the answer into results. Bumping nonce
 * reruns the first effect and bumping recentLoggedFor reruns the second. Queries go into the
 * application's search history on IME search, on picking a history entry and on opening any
 * result.
 */
package ru.dorvolia.android.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.AnalyticsScreen
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.search.SearchApi
import ru.dorvolia.android.data.search.SearchSuggestion
import ru.dorvolia.android.data.search.mergeSearchSuggestions
import ru.dorvolia.android.ui.home.HomeContentAction
import ru.dorvolia.android.ui.home.HomeLayout
import ru.dorvolia.android.ui.loading.MediaGridSkeleton
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * onWorkAction defaults to opening the work and ignoring the action; onOpenMedia may be null and
 * is passed to SearchResults as it is.
 */
@Composable
fun SearchScreen(
    onBack:()->Unit, onOpenWork:(Long)->Unit, onOpen:(String,String)->Unit,
    onMediaFile:(Long,Long,String)->Unit,
    onWorkAction:(Long, HomeContentAction)->Unit={id,_->onOpenWork(id)}, hasQueuedPlayback:Boolean=false,
    onOpenMedia:((Long, String)->Unit)?=null
){
    val api=remember{SearchApi()}; val context=LocalContext.current
    // The cast fails unless the application context is a DorvoliaApplication; recent follows the
    // store's queries flow.
    val app=context.applicationContext as DorvoliaApplication; val store=remember(app){app.searchHistory}
    val recent by store.queries.collectAsState()
    // q and selected survive recreation through rememberSaveable, while results and the flags
    // below use plain remember and are fetched again by the effects on first composition.
    var q by rememberSaveable{mutableStateOf("")}; var selected by rememberSaveable{mutableStateOf(SearchTab.ALL)}
    var results by remember{mutableStateOf(listOf<SearchSuggestion>())}; var loading by remember{mutableStateOf(false)}; var error by remember{mutableStateOf<String?>(null)}
    // failure is keyed on q, so editing the query drops the last failure; nonce is only a counter
    // whose increments restart the main search effect.
    var nonce by remember{mutableStateOf(0)}; var failure by remember(q){mutableStateOf<ApiResult.Failure?>(null)}
    // RetryOnConnection gets the current failure and loading flag, and its callback bumps nonce to
    // repeat the search.
    RetryOnConnection(failure,loading,false,q,null){nonce++}
    var partial by remember{mutableStateOf(false)}
    var hasMore by remember{mutableStateOf(false)}
    // limit, moreError and recentLoggedFor are keyed on q and selected, so a new query or tab
    // starts again at a limit of 25 with no pagination error.
    var limit by remember(q, selected){mutableStateOf(25)}
    var loadingMore by remember{mutableStateOf(false)}
    var moreError by remember(q, selected){mutableStateOf<String?>(null)}
    var recentLoggedFor by remember(q, selected){mutableStateOf(0)}
    val focus=remember{FocusRequester()}; val keyboard=LocalSoftwareKeyboardController.current
    // Runs once on entry: focuses the field and asks for the soft keyboard.
    LaunchedEffect(Unit){focus.requestFocus();keyboard?.show()}
    // LaunchedEffect cancels and restarts on any key change, so a keystroke during the 280 ms
    // delay drops the pending request and only the last pause sends one. State is cleared before
    // the delay so the skeleton shows at once. limit returns to 25 after it, so a retry through
    // nonce also stops the pagination effect.
    LaunchedEffect(q,selected,nonce){
        if(q.trim().length<3){results=emptyList();error=null;loading=false;return@LaunchedEffect}
        // Debounce typing before querying
        loading=true;error=null;failure=null;results=emptyList();partial=false;hasMore=false; delay(280); limit=25; moreError=null; val query=q.trim(); val scope=selected.scope
        // No limit is passed here, so the first page uses SearchApi's default size.
        when(val response=api.suggest(query,scope)){
            is ApiResult.Success->{
                results=response.value.results
                partial=response.value.partial
                hasMore=response.value.hasMore
                loading=false
                // Only first-page successes report SEARCH_RESULTS, counting all returned results
                // before tab filtering.
                AppTelemetry.track(AnalyticsEvent.SEARCH_RESULTS,AnalyticsProperties(count=results.size))
            }
            is ApiResult.Failure->{
                error=response.message
                // failure is kept beside error so RetryOnConnection can repeat the search.
                failure=response
                loading=false
            }
        }
    }
    // Each onLoadMore raises limit by 25 (50, 75, up to 150) and the same query and scope are
    // requested with that limit, merged with current results by mergeSearchSuggestions.
    // recentLoggedFor is a key here only so onRetryMore can rerun this effect after a failure.
    LaunchedEffect(limit,q,selected,recentLoggedFor){
        // A limit of 25 is the page the main effect already loaded; loadingMore is cleared here
        // because a cancelled earlier run never reaches the reset at the end.
        if(limit<=25||q.trim().length<3){loadingMore=false;return@LaunchedEffect}
        loadingMore=true;moreError=null;val query=q.trim();val scope=selected.scope;val requestedLimit=limit
        when(val response=api.suggest(query,scope,requestedLimit)){
            is ApiResult.Success->{results=mergeSearchSuggestions(results+response.value.results);hasMore=response.value.hasMore;partial=response.value.partial}
            is ApiResult.Failure->moreError=response.message
        }
        // Reached after success or failure, but skipped when a key change cancels the request.
        loadingMore=false
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(DorvoliaColors.background)){
        // The grid layout and column count follow the available width.
        val layout=HomeLayout.forWidth(maxWidth); val columns=layout.gridColumns
    Column(Modifier.fillMaxSize().statusBarsPadding()){
    Row(Modifier.fillMaxWidth().padding(start=9.dp,top=9.dp,end=20.dp,bottom=14.dp),verticalAlignment=Alignment.CenterVertically){
        IconButton(onBack){Icon(Icons.AutoMirrored.Filled.ArrowBack,contentDescription="Назад")}
        Row(Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(DorvoliaColors.surface).padding(start=14.dp,end=6.dp,top=6.dp,bottom=6.dp),verticalAlignment=Alignment.CenterVertically){
            Icon(Icons.Default.Search,contentDescription=null,modifier=Modifier.size(20.dp),tint=DorvoliaColors.muted)
            Spacer(Modifier.size(10.dp))
            // Input is cut to 160 characters; the IME search key only saves q to history and hides
            // the keyboard, since results already load while typing.
            BasicTextField(q,{q=it.take(160)},Modifier.weight(1f).focusRequester(focus),textStyle=TextStyle(color=DorvoliaColors.ink,fontWeight=FontWeight.SemiBold,fontSize=18.sp),keyboardOptions=KeyboardOptions(imeAction=ImeAction.Search),keyboardActions=KeyboardActions(onSearch={store.rememberQuery(q);keyboard?.hide()}),singleLine=true,cursorBrush=SolidColor(DorvoliaColors.goldInk),decorationBox={inner->Box{if(q.isEmpty())Text("Поиск по Преданию…",color=DorvoliaColors.muted,fontSize=17.sp);inner()}})
            if(q.isNotEmpty()){
                // Clearing also resets the tab to ALL and keeps focus and keyboard on the field;
                // the 40 dp Spacer keeps the field width steady when the button is hidden.
                IconButton({q="";selected=SearchTab.ALL;focus.requestFocus();keyboard?.show()},Modifier.size(40.dp)){Icon(Icons.Default.Close,contentDescription="Очистить")}
            } else Spacer(Modifier.size(40.dp))
        }
    }
    if(q.trim().length>=3){
        // Clicking a different tab tracks CATALOG_CHANGE; since selected keys the main effect, the
        // search is fetched again from the first page for the new scope.
        ScrollableTabRow(selectedTabIndex=selected.ordinal,edgePadding=12.dp,containerColor=DorvoliaColors.background,contentColor=DorvoliaColors.goldInk){
            SearchTab.entries.forEach{tab->
                Tab(selected==tab,{if(selected!=tab)AppTelemetry.track(AnalyticsEvent.CATALOG_CHANGE,AnalyticsProperties(screen=AnalyticsScreen.SEARCH,action=AnalyticsAction.FILTER));selected=tab},text={
                    Row(horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment=Alignment.CenterVertically){
                        // The when is an expression, so every SearchTab entry needs an icon here.
                        Icon(when(tab){SearchTab.ALL->Icons.Default.Search;SearchTab.MEDIA->Icons.Default.VideoLibrary;SearchTab.FILES->Icons.Default.QueueMusic;SearchTab.AUTHORS->Icons.Default.Person;SearchTab.ARTICLES->Icons.AutoMirrored.Filled.Article;SearchTab.FUND->Icons.Default.VolunteerActivism;SearchTab.CATEGORIES->Icons.Default.Folder},null,Modifier.size(18.dp))
                        Text(tab.label,fontWeight=if(selected==tab)FontWeight.Bold else FontWeight.Medium)
                    }
                })
            }
        }
    }
    // Short queries show history, and picking an entry fills q and saves it again, which starts a
    // search. Otherwise the skeleton shows while loading with at most 3 columns, then the error
    // with a retry that bumps nonce, then the results.
    if(q.trim().length<3) SearchHistory(recent,{q=it;store.rememberQuery(it)})
    else if(loading) MediaGridSkeleton(columns.coerceAtMost(3),Modifier.padding(top=16.dp),rows=1)
    else if(error!=null) Column(Modifier.padding(20.dp)){Text(error?:"",color=DorvoliaColors.muted);TextButton({nonce++}){Text("Повторить")}}
    else{
        // Results are also filtered on the client by the selected tab, besides the scope sent with
        // the request.
        val visible=results.filter{selected.accepts(it)}
        // A partial response offers a refresh that reruns the whole search through nonce; the
        // hasMore hint shows only when the response was complete.
        if(partial)Row(Modifier.padding(horizontal=20.dp),verticalAlignment=Alignment.CenterVertically){
            Text("Часть результатов временно недоступна",Modifier.weight(1f),color=DorvoliaColors.muted,fontSize=12.sp)
            TextButton({nonce++}){Text("Обновить")}
        }
        else if(hasMore)Text("Показаны лучшие совпадения. Уточните запрос или выберите раздел.",color=DorvoliaColors.muted,fontSize=12.sp,modifier=Modifier.padding(horizontal=20.dp,vertical=8.dp))
        // The empty message shows only for complete responses; a partial one shows just the banner
        // above.
        if(visible.isEmpty()&&!partial)Text("Пока ничего не найдено",Modifier.padding(22.dp),color=DorvoliaColors.muted)
        // Each open callback saves q to history before navigating, and author picks open
        // "media:author:<id>". canLoadMore turns false once limit reaches 150, so at most five
        // loads follow the first page. onLoadMore ignores taps while a load runs, and onRetryMore
        // reruns the pagination effect with the same limit.
        SearchResults(
            visible,layout,{store.rememberQuery(q);onOpenWork(it)},{id,title->store.rememberQuery(q);onOpen("media:author:$id",title)},{id,action->store.rememberQuery(q);onWorkAction(id,action)},onMediaFile,{store.rememberQuery(q)},hasQueuedPlayback,onOpenMedia,
            paginationKey="$q:${selected.name}",
            canLoadMore=hasMore&&limit<150,
            loadingMore=loadingMore,
            moreError=moreError,
            onLoadMore={if(!loadingMore)limit=(limit+25).coerceAtMost(150)},
            onRetryMore={ recentLoggedFor++ }
        )
    }
    }
    }
}
