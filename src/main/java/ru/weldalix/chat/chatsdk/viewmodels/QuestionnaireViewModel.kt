/*
 * Loads questionnaire fields, either through the interactor or from a preloaded pair, adapts them
 * into ChatAttribute items and publishes them with the header text. Answers are submitted only
 * when the caller reports them as verified. Results go to the submit LiveData, and failures become
 * QuestionnaireViewError values. The loading flag is raised before each request and lowered in
 * every callback.
 */
package ru.weldalix.chat.chatsdk.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.annimon.stream.Collectors
import com.annimon.stream.Stream
import kotlin.Pair
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.datasources.questionnaire.QuestionnaireApiError
import ru.weldalix.chat.chatsdk.interactors.IQuestionnaireInteractor
import ru.weldalix.chat.chatsdk.model.adapter.ChatInitFieldAdapter
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute

internal class QuestionnaireViewModel(
    application: Application,
    private val questionnaireInteractor: IQuestionnaireInteractor,
    private val chatInitFieldAdapter: ChatInitFieldAdapter
) : AndroidViewModel(application) {
    private val questionnaireAttributesLiveData = MutableLiveData<List<ChatAttribute>>()
    private val headerLiveData = MutableLiveData<String>()
    private val loadingLiveData = MutableLiveData<Boolean>()

    private val questionnaireSubmitLiveData = MutableLiveData<QuestionnaireSubmitType>()
    /**
     * The type is nullable so observers could receive a cleared error, though this class only ever
     * posts non-null values.
     */
    private val questionnaireErrorLiveData = MutableLiveData<QuestionnaireViewError?>()

    fun observeQuestionnaireAttributes(): LiveData<List<ChatAttribute>> {
        return questionnaireAttributesLiveData
    }

    fun observeTitle(): LiveData<String> {
        return headerLiveData
    }

    fun observeLoadingState(): LiveData<Boolean> {
        return loadingLiveData
    }

    fun observeSubmitLiveData(): LiveData<QuestionnaireSubmitType> {
        return questionnaireSubmitLiveData
    }

    fun observeErrorLiveData(): LiveData<QuestionnaireViewError?> {
        return questionnaireErrorLiveData
    }

    /**
     * With no preloaded pair, the fields are fetched. The second callback reports an empty
     * questionnaire and the third an API error, and each of them lowers the loading flag. A
     * preloaded pair skips the request and is published straight away.
     */
    fun initViewModel(preloadedAttributes: Pair<List<ChatInitField>, ExtraInfo>? = null) {
        if (preloadedAttributes == null) {
            loadingLiveData.value = true
            questionnaireInteractor.getQuestionnaireAttributes(
                { attributes ->
                    onAttributesLoaded(attributes)
                },
                {
                    loadingLiveData.value = false
                    questionnaireErrorLiveData.value = QuestionnaireViewError.EmptyQuestionnaireError
                },
                {
                    loadingLiveData.value = false
                    questionnaireErrorLiveData.value = adaptApiError(it)
                })
        } else {
            onAttributesLoaded(preloadedAttributes)
        }

    }

    /**
     * Adapts the raw fields before touching any LiveData, then clears loading ahead of publishing
     * the attributes and header. Values are set through setValue, which LiveData allows only on
     * the main thread.
     */
    private fun onAttributesLoaded(attributes: Pair<List<ChatInitField>, ExtraInfo>) {
        val adapted = chatInitFieldAdapter.adapt(attributes.first)
        loadingLiveData.value = false
        questionnaireAttributesLiveData.value = adapted
        headerLiveData.value = attributes.second.header
    }

    /**
     * Loading is raised for both branches. The unverified branch lowers it at once, makes no
     * request and sends back InvalidInputError holding the answers map as given.
     */
    fun onQuestionnaireConfirm(answers: Map<String, String>, isVerified: Boolean) {
        loadingLiveData.value = true

        when {
            isVerified -> {
                questionnaireInteractor.submitQuestionnaire(
                    answers,
                    {
                        loadingLiveData.value = false
                        questionnaireSubmitLiveData.value = QuestionnaireSubmitType.Confirm
                    },
                    {
                        loadingLiveData.value = false
                        questionnaireErrorLiveData.value = adaptApiError(it)
                    }
                )
            }
            else -> {
                loadingLiveData.value = false
                questionnaireErrorLiveData.value =
                    QuestionnaireViewError.InvalidInputError(answers)
            }
        }
    }

    fun onQuestionnaireCancel() {
        questionnaireSubmitLiveData.value = QuestionnaireSubmitType.Cancel
    }

    /**
     * Input errors become a field-to-message map. Network errors and every other subtype map to
     * fixed view errors.
     */
    private fun adaptApiError(err: QuestionnaireApiError) = when (err) {

        is QuestionnaireApiError.InputError -> {
            // A missing field name becomes an empty key, e.g. {field="email", message="bad"} and
            // {field=null, message="required"} give {"email":"bad", "":"required"}.
            val errMap = Stream.of(err.errorsList).collect(Collectors.toMap(
                    { it.field.orEmpty() }, { it.message }
            ))

            QuestionnaireViewError.InvalidInputError(errMap.orEmpty())
        }

        is QuestionnaireApiError.NetworkError -> QuestionnaireViewError.NetworkError

        else -> QuestionnaireViewError.UnknownError
    }
}
